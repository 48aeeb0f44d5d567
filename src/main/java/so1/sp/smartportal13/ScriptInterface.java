/*
 * Connects a WebView page to native code: the page calls setPageFlag and setSaveDiv through the
 * JavascriptInterface annotation, and native code reads the latest values through the static
 * getters.
 */
package so1.sp.smartportal13;

import android.webkit.JavascriptInterface;

/**
 * pageFlag와 saveDiv는 static이라 모든 인스턴스가 공유하니 참고
 */
public class ScriptInterface {
    private static String pageFlag;
    private static String saveDiv;

    public static String getPageFlag() {
        return pageFlag;
    }

    @JavascriptInterface
    public void setPageFlag(String pageFlag) {
        ScriptInterface.pageFlag = pageFlag;
    }


    public static String getSaveDiv() {
        return saveDiv;
    }

    @JavascriptInterface
    public void setSaveDiv(String saveDiv) {
        ScriptInterface.saveDiv = saveDiv;
    }
}
