package com.ralvevio.allin;

/** Picks the foreground service type for each Android SDK level. */
final class ForegroundServicePolicy {
  // Same values as ServiceInfo.FOREGROUND_SERVICE_TYPE_*.
  static final int DATA_SYNC = 1;
  static final int MEDIA_PLAYBACK = 1 << 1;
  static final int SPECIAL_USE = 1 << 30;

  static int typeForSdk(int sdk) {
    return typeForSdk(sdk, false);
  }

  static int typeForSdk(int sdk, boolean playbackPublished) {
    // API 34 and up gives specialUse, 29–33 gives dataSync, and below 29 gives 0.
    int type = sdk >= 34 ? SPECIAL_USE : sdk >= 29 ? DATA_SYNC : 0;

    // Below API 29 no type is used at all.
    if (sdk >= 29 && playbackPublished) type |= MEDIA_PLAYBACK;
    return type;
  }

  static String name(int type) {
    // Combined values are checked first; any other bit mix gives "unknown".
    if (type == (SPECIAL_USE | MEDIA_PLAYBACK)) return "specialUse|mediaPlayback";
    if (type == (DATA_SYNC | MEDIA_PLAYBACK)) return "dataSync|mediaPlayback";
    if (type == SPECIAL_USE) return "specialUse";
    if (type == DATA_SYNC) return "dataSync";
    if (type == 0) return "legacy";
    return "unknown";
  }

  /**
   * Select the version-specific service type and publish it through the Promoter: typed from API
   * 29 on, legacy below.
   */
  static int promote(int sdk, Promoter promoter) throws Exception {
    return promote(sdk, false, promoter);
  }

  static int promote(int sdk, boolean playbackPublished, Promoter promoter) throws Exception {
    int type = typeForSdk(sdk, playbackPublished);
    // The legacy call is made below 29, where the returned type is 0.
    if (sdk >= 29) promoter.typed(type);
    else promoter.legacy();
    return type;
  }

  interface Promoter {
    void typed(int type) throws Exception;

    void legacy() throws Exception;
  }
}
