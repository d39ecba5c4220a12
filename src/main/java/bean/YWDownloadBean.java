package bean;

public class YWDownloadBean {
}
