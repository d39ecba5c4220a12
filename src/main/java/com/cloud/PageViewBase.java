/*
 * Shared base type for the app's pages; it adds nothing to the animated page view.
 */
package com.cloud;

import mylib.ui.BaseInOutAnimPageView;

public abstract class PageViewBase  extends BaseInOutAnimPageView {

}
