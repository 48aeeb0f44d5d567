package so1.sp.smartportal13;

/**
 * Shows the page of its "url" extra, as WebPageActivity does.
 */
public class TalkWebActivity extends WebPageActivity {
}
