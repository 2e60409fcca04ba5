/*
 * Runs the encrypted backup export, import and rollback flows for one Activity. open validates the
 * action, sets FLAG_SECURE on the window, and then either launches the system document picker or,
 * for rollback, goes straight to the password dialog. The dialog's confirm button submits a
 * BackupOwnedTask to a single worker thread that runs perform. Export writes the encrypted config
 * to the chosen Uri; import and rollback build a preview and post it back to the UI thread for a
 * confirmation dialog, whose confirm button submits a second task that calls
 * BackupCoordinator.apply. The ownership lock guards the pending preview and password so that
 * finish and destroy can release them from either thread.
 */
package com.ralvevio.allin;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.text.Editable;
import android.text.InputType;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

import org.json.JSONObject;

final class BackupActivityController {
    /**
     * Request codes passed to startActivityForResult; onActivityResult returns false for any other
     * code and leaves it unhandled.
     */
    private static final int EXPORT = 29101;
    private static final int IMPORT = 29102;
    private static final String CONFIG_FILE = "config.json";
    /**
     * A single thread, so the preview, export and apply tasks run one at a time and never overlap;
     * destroy shuts it down.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private final Activity activity;
    private final BackupCoordinator.Backend backend;
    /**
     * Lock held while checking destroyed and while moving the pending preview and password between
     * the worker and UI threads.
     */
    private final Object ownership = new Object();
    private AlertDialog dialog;
    private EditText passwordField;
    private EditText confirmationField;
    /**
     * Set by postOrDispose and owned here until the confirm button takes it over or finish closes
     * it.
     */
    private BackupCoordinator.Preview pendingPreview;
    private char[] pendingPassword;
    /**
     * Volatile because the worker thread reads it in perform and post while the UI thread sets it
     * in destroy.
     */
    private volatile boolean destroyed;
    /**
     * secured records that this controller added FLAG_SECURE; hadSecure records that the window
     * already had it, so finish leaves a pre-existing flag in place.
     */
    private boolean secured;
    private boolean hadSecure;
    /**
     * Blocks a second open until finish resets it.
     */
    private boolean busy;

    BackupActivityController(Activity activity, BackupCoordinator.Backend backend) {
        this.activity = activity;
        this.backend = backend;
    }

    void open(String action) {
        if (destroyed || busy) return;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            message("加密备份需要 Android 8.0 或更高版本。");
            return;
        }
        // Unknown actions return here, before busy or the window flag is touched, so there is
        // nothing to undo.
        if (!"export".equals(action) && !"import".equals(action) && !"rollback".equals(action)) return;
        busy = true;
        // Must be captured before addFlags below, or the window would always appear to have been
        // secure already.
        hadSecure = (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE) != 0;
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        secured = true;
        // Rollback reads a local snapshot file, so it needs no picker and passes a null Uri.
        if ("rollback".equals(action)) {
            passwordDialog(action, null);
            return;
        }
        try {
            Intent intent = new Intent("export".equals(action)
                    ? Intent.ACTION_CREATE_DOCUMENT
                    : Intent.ACTION_OPEN_DOCUMENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType("export".equals(action) ? "application/octet-stream" : "*/*");
            if ("export".equals(action)) intent.putExtra(Intent.EXTRA_TITLE, "all-in-backup.aibk");
            activity.startActivityForResult(intent, "export".equals(action) ? EXPORT : IMPORT);
        } catch (Exception e) {
            finish();
            message("无法打开系统文件选择器。");
        }
    }

    boolean onActivityResult(int request, int result, Intent data) {
        if (request != EXPORT && request != IMPORT) return false;
        // The code is still ours, so it is consumed, but a result that arrives after finish or
        // destroy is ignored.
        if (!busy || destroyed) return true;
        Uri uri = data == null ? null : data.getData();
        // The user backed out of the picker or no document was returned.
        if (result != Activity.RESULT_OK || uri == null) {
            finish();
            return true;
        }
        passwordDialog(request == EXPORT ? "export" : "import", uri);
        return true;
    }

    /**
     * Both fields are kept in members so finish can blank them; only export shows the confirmation
     * field.
     */
    private void passwordDialog(String action, Uri uri) {
        EditText first = new EditText(activity);
        EditText second = new EditText(activity);
        passwordField = first;
        confirmationField = second;
        first.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        second.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        first.setHint("备份密码");
        second.setHint("再次输入密码");
        LinearLayout fields = new LinearLayout(activity);
        fields.setOrientation(LinearLayout.VERTICAL);
        fields.addView(first);
        if ("export".equals(action)) fields.addView(second);
        AlertDialog.Builder builder = new AlertDialog.Builder(activity)
            .setTitle("export".equals(action) ? "设置备份密码" : "输入备份密码")
            .setMessage("备份包含账号、令牌和密钥；不含用量账本、隐私脱敏密钥或会话映射。请妥善保存密码。")
            .setView(fields)
            .setNegativeButton("取消", (d, which) -> {
                first.setText(""); second.setText(""); finish(); });
        // For import and rollback the second field is never shown, so p2 is empty and only the
        // length checks apply.
        dialog = builder.setPositiveButton("继续", (d, which) -> {
            char[] p = chars(first);
            char[] p2 = chars(second);
            first.setText("");
            second.setText("");
            // Example: export with "abc" and "abd" fails Arrays.equals, so both arrays go to clear
            // and the flow ends; a blank or over-1024-char password fails the same way.
            if (p.length == 0 || p.length > 1024
                    || ("export".equals(action) && !Arrays.equals(p, p2))) {
                EncryptedConfigBackup.clear(p);
                EncryptedConfigBackup.clear(p2);
                finish();
                message("密码为空、过长或两次输入不一致。");
                return;
            }
            // p2 is no longer needed; p now belongs to the task, whose clear hands it to
            // EncryptedConfigBackup.clear once the task is done or discarded.
            EncryptedConfigBackup.clear(p2);
            submit(new BackupOwnedTask() {
                @Override
                protected void execute() {
                    perform(action, uri, p);
                }

                @Override
                protected void clear() {
                    EncryptedConfigBackup.clear(p);
                }
            });
        }).setOnCancelListener(d -> {
            first.setText("");
            second.setText("");
            finish();
        }).create();
        dialog.show();
    }

    /**
     * Copies the field's text straight into a new char array without building a String.
     */
    private static char[] chars(EditText field) {
        Editable e = field.getText();
        char[] out = new char[e.length()];
        e.getChars(0, e.length(), out, 0);
        return out;
    }

    /**
     * Any validation failure becomes false; only interruption propagates, so a cancelled worker is
     * not reported as a corrupt config.
     */
    private static boolean readableConfig(byte[] config) throws InterruptedException {
        try {
            EncryptedConfigBackup.validateConfig(config);
            return true;
        } catch (InterruptedException interrupted) {
            throw interrupted;
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Runs on the worker thread; UI work goes through post.
     */
    private void perform(String action, Uri uri, char[] password) {
        // Kept as locals so the finally block can release whatever was created, whichever path
        // returns or throws.
        byte[] config = null;
        byte[] encrypted = null;
        char[] previewPassword = null;
        BackupCoordinator.Preview preview = null;
        boolean previewOwned = false;
        try {
            if ("export".equals(action)) {
                config = backend.readConfig();
                // A config that fails validation is not exported; the user is told to restore or
                // repair it first.
                if (!readableConfig(config)) {
                    post(() -> {
                        finish();
                        message("当前配置文件已损坏，无法生成加密备份。可以从已有备份恢复，或先修复配置后再导出。");
                    });
                    return;
                }
                encrypted = EncryptedConfigBackup.encrypt(config, password);
                // Checked after the slow encryption step; shutdownNow interrupts this thread, and
                // post shows nothing once destroyed is set.
                if (destroyed || Thread.currentThread().isInterrupted()) throw new InterruptedException();
                // Mode "wt" truncates the target, so a shorter backup leaves none of the old
                // file's trailing bytes.
                try (OutputStream out = activity.getContentResolver().openOutputStream(uri, "wt")) {
                    if (out == null) throw new IOException();
                    out.write(encrypted);
                    out.flush();
                }
                post(() -> { finish(); message("加密备份已导出。"); });
                return;
            }
            if ("rollback".equals(action)) {
                File snapshot = new File(activity.getFilesDir(), "config-rollback.aibk");
                if (!snapshot.isFile()) {
                    post(() -> {
                        finish();
                        message("本机没有可用的回退快照。请改用备份文件恢复。");
                    });
                    return;
                }
                encrypted = BackupFiles.readFile(snapshot, 4194360);
            } else {
                try (InputStream in = activity.getContentResolver().openInputStream(uri)) {
                    if (in == null) throw new IOException();
                    encrypted = BackupFiles.read(in, 4194360);
                }
            }
            // The clone outlives this method for the apply step, while the original password is
            // passed to clear in the finally block.
            previewPassword = password.clone();
            preview = BackupCoordinator.preview(backend, encrypted, password);
            if (destroyed || Thread.currentThread().isInterrupted()) throw new InterruptedException();
            // Ownership moves to postOrDispose: with previewOwned set and the locals nulled, the
            // finally block neither closes the preview nor clears the cloned password.
            previewOwned = true;
            BackupCoordinator.Preview ready = preview;
            char[] pass = previewPassword;
            previewPassword = null;
            preview = null;
            postOrDispose(ready, pass, "rollback".equals(action));
        } catch (Exception failure) {
            post(() -> {
                finish();
                message("操作未完成。请检查文件、密码或网关状态后重试。");
            });
        } finally {
            EncryptedConfigBackup.clear(password);
            EncryptedConfigBackup.clear(previewPassword);
            EncryptedConfigBackup.clear(config);
            EncryptedConfigBackup.clear(encrypted);
            // Closes a preview that was built but never handed off, for example when the destroyed
            // check above threw.
            if (preview != null && !previewOwned) preview.close();
        }
    }

    /**
     * Stores the preview and password under the lock, or releases them at once if destroy has
     * already run; the posted UI task then rechecks identity, because finish or destroy may have
     * cleared pendingPreview in the meantime.
     */
    private void postOrDispose(BackupCoordinator.Preview preview, char[] password, boolean fromSnapshot) {
        synchronized (ownership) {
            if (destroyed) {
                preview.close();
                EncryptedConfigBackup.clear(password);
                return;
            }
            pendingPreview = preview;
            pendingPassword = password;
        }
        activity.runOnUiThread(() -> {
            synchronized (ownership) {
                if (destroyed || pendingPreview != preview) return;
            }
            JSONObject s = preview.summary;
            boolean damaged = preview.currentDamaged;
            // The stale marker file only matters when restoring from the local snapshot.
            boolean stale = fromSnapshot
                && new File(activity.getFilesDir(), "config-rollback.stale").isFile();
            // optInt and optBoolean yield 0 and false for missing keys, so an incomplete summary
            // still renders.
            String text = "供应商：" + s.optInt("providers") + "\n账号：" + s.optInt("accounts")
                + "\n密钥：" + s.optInt("keys") + "\n服务配置："
                + (damaged ? "无法比较（当前配置已损坏）"
                    : s.optBoolean("serverChanged") ? "与当前不同" : "相同")
                + "\n\n恢复会替换全部配置并停止当前请求。包含账号令牌与密钥；不恢复用量账本、隐私脱敏密钥及会话映射。"
                + (fromSnapshot ? "\n本次使用此前保存的回退快照；恢复成功后该快照会被本次恢复前的状态覆盖。" : "")
                + (stale ? "\n\n注意：上一次恢复针对的是已损坏的配置，没有生成新的回退快照。下面这个快照来自更早的一次恢复，可能比现在更旧。" : "")
                + (damaged ? "\n\n当前配置文件已损坏、无法解析。恢复会先把原始内容另存为带内容指纹的救援副本（config.corrupt-*.json）并回读校验，再替换为本次备份；损坏内容完整保留在该副本中。本次不会生成可用同一密码解密的回退快照，救援副本就是恢复前状态的依据。" : "\n恢复前会保存可用本次密码解密的本机密文回退快照。");
            // Cancel and dismiss go through finish, which closes pendingPreview and clears
            // pendingPassword while this dialog still does not own them.
            dialog = new AlertDialog.Builder(activity)
                .setTitle("确认恢复配置？")
                .setMessage(text)
                .setNegativeButton("取消", (d, which) -> finish())
                .setOnCancelListener(d -> finish())
                .setPositiveButton("确认恢复", (d, which) -> {
                    // Taking the pair out of the pending fields means finish no longer releases
                    // them; the task's clear does so after apply.
                    synchronized (ownership) {
                        if (destroyed || pendingPreview != preview) return;
                        pendingPreview = null;
                        pendingPassword = null;
                    }
                    submit(new BackupOwnedTask() {
                        @Override
                        protected void execute() {
                            try {
                                // destroy may have run between submit and the start of this task.
                                if (destroyed) return;
                                BackupCoordinator.apply(backend, preview, password);
                                String rescued = preview.rescuedAs;
                                post(() -> {
                                    finish();
                                    message(rescued != null && !rescued.isEmpty()
                                        ? "配置已恢复。损坏的原配置已完整保留为 " + rescued
                                            + "（应用私有目录）。应用内暂无取回入口，如需该文件请通过应用备份/文件工具从私有目录导出。"
                                        : "配置已恢复。");
                                });
                            } catch (Exception e) {
                                // Read after the failure because apply may have changed the
                                // preview's state before throwing.
                                boolean damagedAfter = preview.currentDamaged;
                                String rescued = preview.rescuedAs;
                                // Judged from the config file as it stands now.
                                DurableOutcome outcome = outcomeAfterFailure(damagedAfter, rescued);
                                post(() -> {
                                    finish();
                                    message(restoreFailureMessage(damagedAfter, outcome, rescued));
                                });
                            }
                        }

                        @Override
                        protected void clear() {
                            // Runs whether apply succeeded or failed, and also when the task is
                            // discarded unrun.
                            preview.close();
                            EncryptedConfigBackup.clear(password);
                        }
                    });
                }).create();
            dialog.show();
        });
    }

    /** The user-facing meaning of a restore attempt that did not report success. */
    enum DurableOutcome { UNCHANGED, REPLACED, UNKNOWN }

    /** Classifies a failed restore by comparing the preserved bytes with the config file as it stands now. */
    static DurableOutcome durableOutcome(byte[] preserved, byte[] durable) {
        // Example: preserved {1,2} and durable {1,2} give UNCHANGED, durable {9} gives REPLACED,
        // and an empty preserved copy gives UNKNOWN.
        if (preserved == null || preserved.length == 0 || durable == null) return DurableOutcome.UNKNOWN;
        return Arrays.equals(preserved, durable)
            ? DurableOutcome.UNCHANGED : DurableOutcome.REPLACED;
    }

    static DurableOutcome outcomeAfterFailure(boolean damaged, String rescued, File privateDirectory) {
        // A comparison is only possible when the config was damaged and a rescue copy name was
        // recorded.
        if (!damaged || rescued == null || rescued.isEmpty() || privateDirectory == null)
            return DurableOutcome.UNKNOWN;
        byte[] preserved = null;
        byte[] durable = null;
        try {
            // The rescue copy name is resolved inside the given directory, next to config.json.
            preserved = BackupFiles.readFile(
                new File(privateDirectory, rescued), 4194304);
            durable = BackupFiles.readFile(
                new File(privateDirectory, CONFIG_FILE), 4194304);
            return durableOutcome(preserved, durable);
        } catch (Exception unreadable) {
            return DurableOutcome.UNKNOWN;
        } finally {
            EncryptedConfigBackup.clear(preserved);
            EncryptedConfigBackup.clear(durable);
        }
    }

    private DurableOutcome outcomeAfterFailure(boolean damaged, String rescued) {
        return outcomeAfterFailure(damaged, rescued, activity.getFilesDir());
    }

    /**
     * Damaged with UNKNOWN warns that replacement is uncertain, damaged with UNCHANGED says
     * nothing was replaced, damaged with REPLACED says it was replaced, and an undamaged config
     * always gets the generic message whatever the outcome.
     */
    static String restoreFailureMessage(boolean damaged, DurableOutcome outcome, String rescued) {
        boolean named = rescued != null && !rescued.isEmpty();
        if (damaged && outcome == DurableOutcome.UNKNOWN)
            return "恢复失败；无法确认当前配置是否已被替换（恢复可能在替换之后才失败）。"
                + (named ? "若恢复前已生成救援副本，它位于应用私有目录的 " + rescued + "。" : "本次恢复没有留下损坏配置的救援副本。")
                + "请重新导入备份，或检查应用私有目录中的配置状态。";
        String copy = named ? "损坏的原配置已完整保留为 " + rescued + "（应用私有目录）。" : "";
        if (damaged) {
            if (outcome == DurableOutcome.UNCHANGED)
                return "恢复失败；当前配置仍是恢复前的内容，未被替换。"
                    + copy + "请检查网关状态后重新导入备份。";
            return "恢复失败且未能回退：当前配置已不是恢复前的内容，网关可能无法启动。"
                + copy + "请重新导入备份，或从该副本核对损坏前的配置。";
        }
        return "恢复失败；请检查配置是否已变化或网关是否可用。若提示无法回退，恢复前的加密快照会保留在应用私有目录（config-rollback*.aibk），可用本次备份密码解密。";
    }

    /**
     * Holding the lock keeps destroy from setting destroyed between this check and execute; a task
     * that is refused or rejected after shutdown is closed so its secrets are released.
     */
    private void submit(BackupOwnedTask task) {
        synchronized (ownership) {
            if (destroyed) {
                task.close();
                return;
            }
            try {
                worker.execute(task);
            } catch (RejectedExecutionException e) {
                task.close();
                finish();
                message("操作已取消。");
            }
        }
    }

    private void post(Runnable action) {
        // Checked once when posting and again when the runnable runs, since destroy may come in
        // between.
        if (!destroyed) activity.runOnUiThread(() -> { if (!destroyed) action.run(); });
    }

    private void message(String text) {
        if (!destroyed) Toast.makeText(activity, text, Toast.LENGTH_LONG).show();
    }

    /**
     * Releases any preview and password still waiting for confirmation, blanks the fields and
     * resets the flow so open can run again.
     */
    private void finish() {
        synchronized (ownership) {
            EncryptedConfigBackup.clear(pendingPassword);
            pendingPassword = null;
            if (pendingPreview != null) pendingPreview.close();
            pendingPreview = null;
        }
        if (passwordField != null) passwordField.setText("");
        if (confirmationField != null) confirmationField.setText("");
        confirmationField = null;
        passwordField = null;
        busy = false;
        dialog = null;
        // Removes the flag only if this flow added it and the window did not have it before.
        if (secured && !hadSecure) activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
        secured = false;
    }

    void destroy() {
        synchronized (ownership) {
            // Set under the lock so submit and postOrDispose see it before queuing or storing
            // anything new.
            destroyed = true;
        }
        if (dialog != null) dialog.dismiss();
        // shutdownNow interrupts the running task and returns queued ones that will never run;
        // those are closed here to release their password and preview.
        for (Runnable task : worker.shutdownNow()) {
            if (task instanceof BackupOwnedTask) ((BackupOwnedTask) task).close();
        }
        // Releases any pending preview and restores the window flag.
        finish();
    }
}
