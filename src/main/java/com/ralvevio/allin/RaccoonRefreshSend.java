/*
 * Classifies refresh transport failures by how far the request got, so callers know whether an
 * in-flight reservation may be released. executionOf reports NOT_EXECUTED only for a pre-send
 * stage with zero bytes written. notSent and unknown enforce matching stages, wrap and wrapCrash
 * mark untyped errors as undeclared with unknown byte counts, and releasesReservation turns all of
 * this into one check.
 */
package com.ralvevio.allin;

import java.io.IOException;

/** 刷新是个带副作用的 POST；只有能证明请求完全未发出时才允许立即恢复可用性。 */
public final class RaccoonRefreshSend {
  public enum Stage { NOT_STARTED, NOT_CONNECTED, WRITING, WRITTEN, READING_STATUS, READING_BODY, UNSPECIFIED }
  public enum Execution { NOT_EXECUTED, UNKNOWN }

  public static final class Failure extends IOException {
    private static final long serialVersionUID = 1L;
    public final Stage stage;
    public final long requestBytesWritten;
    public final long requestBytesTotal;
    private final boolean declared;

    private Failure(Stage stage, long written, long total, boolean declared, String message,
                    Throwable cause) {
      super(message, cause);
      this.stage = stage == null ? Stage.UNSPECIFIED : stage;
      this.requestBytesWritten = written;
      this.requestBytesTotal = total;
      this.declared = declared;
    }

    /**
     * Recomputed from stage and byte count on each call rather than stored.
     */
    public Execution execution() { return executionOf(stage, requestBytesWritten); }
    public boolean provablyNotExecuted() { return execution() == Execution.NOT_EXECUTED; }
    public boolean declaredEvidence() { return declared; }
    /**
     * Example: NOT_CONNECTED with 0 of 512 bytes reads "was provably not executed
     * (stage=NOT_CONNECTED, bytes=0/512)"; wrapped failures show bytes=-1/-1 plus ", undeclared".
     */
    public String diagnostic() {
      return "Raccoon refresh " + (provablyNotExecuted() ? "was provably not executed" : "may already have been executed")
          + " (stage=" + stage.name() + ", bytes=" + requestBytesWritten + "/" + requestBytesTotal
          + (declared ? "" : ", undeclared") + ")";
    }
  }

  private RaccoonRefreshSend() {}

  public static Execution executionOf(Stage stage, long written) {
    if (stage != Stage.NOT_STARTED && stage != Stage.NOT_CONNECTED) return Execution.UNKNOWN;
    // Even a pre-send stage is UNKNOWN once any byte count other than 0 is recorded, including -1.
    return written == 0 ? Execution.NOT_EXECUTED : Execution.UNKNOWN;
  }

  public static Failure notSent(Stage stage, long total, String message, Throwable cause) {
    if (stage != Stage.NOT_STARTED && stage != Stage.NOT_CONNECTED) {
      throw new IllegalArgumentException("notSent requires NOT_STARTED or NOT_CONNECTED");
    }
    // Bytes written are forced to 0, so every notSent failure is provably not executed.
    return new Failure(stage, 0, total, true, message, cause);
  }

  public static Failure unknown(Stage stage, long written, long total, String message, Throwable cause) {
    if (stage == Stage.NOT_STARTED || stage == Stage.NOT_CONNECTED) {
      throw new IllegalArgumentException("use notSent for a provable pre-send failure");
    }
    // Every stage accepted here, UNSPECIFIED included, yields UNKNOWN whatever the written count.
    return new Failure(stage, written, total, true, message, cause);
  }

  /** 未声明阶段的 IOException 采取保守语义：视为可能已执行，不解除占用。 */
  public static Failure wrap(IOException failure) {
    // An already typed failure passes through unchanged and keeps its declared stage and bytes.
    if (failure instanceof Failure) return (Failure) failure;
    if (failure == null) throw new IllegalArgumentException("failure required");
    return new Failure(Stage.UNSPECIFIED, -1, -1, false, text(failure), failure);
  }

  /** 非 IOException 崩溃同样可能发生在请求已写入之后，必须保持 in-flight 占用。 */
  public static Failure wrapCrash(RuntimeException failure) {
    if (failure == null) throw new IllegalArgumentException("failure required");
    return new Failure(Stage.UNSPECIFIED, -1, -1, false, text(failure), failure);
  }

  private static String text(Throwable failure) {
    String message = failure == null ? null : failure.getMessage();
    // Blank or missing messages get a generic text, so the diagnostic never shows null.
    return message == null || message.trim().isEmpty() ? "Raccoon refresh transport failed" : message;
  }

  public static boolean releasesReservation(Throwable failure) {
    // Anything other than a provably unsent Failure, null included, keeps the reservation.
    return failure instanceof Failure && ((Failure) failure).provablyNotExecuted();
  }
}
