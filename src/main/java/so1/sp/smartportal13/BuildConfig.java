package so1.sp.smartportal13;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "so1.sp.smartportal13.kor6271692444";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "kor6271692444";
  public static final int VERSION_CODE = 52910;
  public static final String VERSION_NAME = "5.29.10";
  public static final String RECOMMENDER_ID = "kor6271692444";
}
