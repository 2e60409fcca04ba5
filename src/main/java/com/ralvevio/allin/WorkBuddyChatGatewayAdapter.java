/*
 * Gives one entry point for the two WorkBuddy provider ids. prepare looks up the catalog entry for
 * the chosen model and builds a Prepared plan. restoreResponse passes the response through the
 * response policy using that plan. An account with a non-blank enterpriseId counts as enterprise,
 * and that result is passed into the signature-retry session.
 */
package com.ralvevio.allin;

import org.json.JSONObject;

/** Public boundary for WorkBuddy Chat Completions. */
public final class WorkBuddyChatGatewayAdapter {
  private WorkBuddyChatGatewayAdapter() {}

  public static boolean supports(String providerId) {
    return "workbuddy".equals(providerId) || "workbuddy-ai".equals(providerId);
  }

  public static WorkBuddyChatPolicy.Prepared prepare(String providerId, JSONObject body,
      JSONObject remoteCatalog, String selectedModel) throws Exception {
    // Any other provider id, including null, is rejected here.
    if (!supports(providerId)) throw new IllegalArgumentException("not a WorkBuddy Chat provider");
    JSONObject metadata = WorkBuddyChatPolicy.catalogEntry(remoteCatalog, selectedModel);
    return WorkBuddyChatPolicy.prepare(body, metadata);
  }

  public static String restoreResponse(WorkBuddyChatPolicy.Prepared plan, String contentType, String body) {
    return WorkBuddyChatResponsePolicy.restore(plan, contentType, body);
  }

  public static boolean isEnterpriseAccount(JSONObject account) {
    // A value of only whitespace counts as no enterprise.
    return account != null && !account.optString("enterpriseId", "").trim().isEmpty();
  }

  public static WorkBuddySignatureRetryPolicy.Session newSignatureRetrySession(JSONObject account, boolean retryEnabled) {
    return WorkBuddySignatureRetryPolicy.newSession(retryEnabled, isEnterpriseAccount(account));
  }
}
