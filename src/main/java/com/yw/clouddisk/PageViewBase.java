/*
 * Shared abstract base for the app's pages; it adds nothing to BaseInOutAnimPageView.
 */
package com.yw.clouddisk;

import mylib.ui.BaseInOutAnimPageView;

public abstract class PageViewBase extends BaseInOutAnimPageView {
}
