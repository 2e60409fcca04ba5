/*
 * Holds the provider host name and the sign-in entry URL built from it as constants.
 */
package com.ralvevio.allin;

public final class RaccoonLoginUrl {
  public static final String HOST = "xiaohuanxiong.com";
  public static final String ENTRY =
      "https://" + HOST + "/events/refer?code=REFERRAL_CODE"
          + "&utm_source=friend_invitation_action";

  private RaccoonLoginUrl() {}
}
