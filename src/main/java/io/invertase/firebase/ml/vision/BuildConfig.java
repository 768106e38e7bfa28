package io.invertase.firebase.ml.vision;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  @Deprecated
  public static final String APPLICATION_ID = "io.invertase.firebase.ml.vision";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "";
  public static final int VERSION_CODE = 7002002;
  public static final String VERSION_NAME = "7.2.2";
  public static final String FIREBASE_JSON_RAW = "{\"ml_vision_ocr_model\":true,\"ml_vision_face_model\":false,\"ml_vision_barcode_model\":false,\"ml_vision_label_model\":false,\"ml_vision_image_label_model\":false}";
  public static final String LIBRARY_PACKAGE_NAME = "io.invertase.firebase.ml.vision";
}
