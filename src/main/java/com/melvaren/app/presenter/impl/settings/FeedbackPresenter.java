package com.melvaren.app.presenter.impl.settings;

import android.os.AsyncTask;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.alibaba.fastjson.JSONObject;
import com.melvaren.app.dialog.ZipUtils;
import com.melvaren.app.view.status.LoadingView;
import com.melvaren.app.presenter.AbsPresenter;
import com.melvaren.app.presenter.settings.IFeedbackPresenter;
import com.melvaren.lib.common.io.PackageUtils;
import com.melvaren.lib.common.io.FileOps;
import com.melvaren.lib.common.io.StringUtils;
import com.melvaren.lib.modcore.model.UserInfo;
import com.melvaren.useragent.request.FeedbackRequest;
import com.melvaren.useragent.UserManager;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Locale;

public class FeedbackPresenter extends AbsPresenter implements IFeedbackPresenter {
    @Nullable
    private LoadingView mView;
    private AsyncTask mTask;

    public FeedbackPresenter(@NonNull LoadingView view) {
        super(view);
        mView = view;
    }

    @Override
    public void commit(final int questionType,
                       final String phone,
                       final String content,
                       final boolean saveLog) {
        // A commit while an upload is running is ignored.
        if (mTask == null || mTask.getStatus() != AsyncTask.Status.RUNNING) {
            UserInfo userInfo = UserManager.getInstance(mContext).getCurrentUserInfo();
            // With no signed-in user the id stays empty, which also stops log upload below.
            String userId = "";
            if (userInfo != null) {
                userId = userInfo.getUserId();
            }
            final JSONObject feedbackObject = new JSONObject();
            feedbackObject.put("userId", userId);
            feedbackObject.put("cellPhone", phone);
            feedbackObject.put("questionType", questionType);
            feedbackObject.put("useEnvironment", "Android " + Build.VERSION.RELEASE);
            feedbackObject.put("equipmentType", Build.MODEL);
            feedbackObject.put("feedbackInfo", content);
            feedbackObject.put("deviceVersionNo", PackageUtils.getVersionName(mContext));
            final String userIdF = userId;

            mTask = new AsyncTask<Object, Object, Boolean>() {
                @Override
                protected Boolean doInBackground(Object[] params) {
                    FeedbackRequest feedbackRequest = new FeedbackRequest();
                    // 服务端提交
                    boolean apiResult = feedbackRequest.sendFeedback(
                            feedbackObject.toString());

                    StringBuilder issueBuilder = new StringBuilder();
                    issueBuilder.append("```");
                    issueBuilder.append("\r\n");
                    issueBuilder.append(feedbackObject.toJSONString());
                    issueBuilder.append("\r\n");
                    issueBuilder.append("```");
                    issueBuilder.append("\r\n");

                    if (saveLog && StringUtils.isNotEmpty(userIdF)) {
                        File account = new File(mContext.getDatabasePath("account"), userIdF);
                        File logFile = new File(mContext.getCacheDir(), "mmr.log");
                        try {
                            // 压缩文件
                            ZipUtils.zipFiles(account.getAbsolutePath(),
                                    logFile.getAbsolutePath(),
                                    new String[]{"image"});
                            // The zipped logs are sent in pieces of 2097152 bytes, 2 MB each; a 5
                            // MB archive becomes three uploads.
                            List<File> fileList = FileOps.splitFile(logFile, 2097152);
                            for (File file : fileList) {
                                String url = feedbackRequest.uploadFile(file);
                                // Each piece gets one retry; a second empty URL fails the whole
                                // commit before any issue is created.
                                if (StringUtils.isEmpty(url)) {
                                    // 上传失败重新上传
                                    url = feedbackRequest.uploadFile(file);
                                }
                                if (StringUtils.isNotEmpty(url)) {
                                    issueBuilder.append(url).append("    ")
                                            .append("\r\n");
                                } else {
                                    // The finally block still deletes the archive on this early
                                    // return.
                                    return false;
                                }
                            }
                        } catch (IOException e) {
                            return false;
                        } finally {
                            logFile.delete();
                        }
                        // with logs attached, only the issue result counts
                        apiResult = false;
                    }

                    // The issue title keeps at most the first 50 characters of the content, e.g. a
                    // 120-character text is cut to 50.
                    int descriptionLength = content.length() > 50
                            ? 50
                            : content.length();
                    String title = String.format(Locale.getDefault(),
                            "%s-%s: %s",
                            phone,
                            userIdF,
                            content.substring(0, descriptionLength));
                    // Breaks the one-line JSON after each field and brace so the issue body reads
                    // one field per line.
                    String body = issueBuilder.toString()
                            .replace(",\"", ",    \r\n\"")
                            .replace("{\"", "{    \r\n\"")
                            .replace("\"}", "\"    \r\n}");
                    boolean issueResult = feedbackRequest.createIssue(phone, userIdF, title, body);

                    // Without logs, either channel succeeding is enough; with logs, apiResult was
                    // cleared above so only the issue counts.
                    return issueResult || apiResult;
                }

                @Override
                protected void onPostExecute(Boolean result) {
                    super.onPostExecute(result);
                    // Cleared first so a new commit is allowed even if the view is gone.
                    mTask = null;

                    if (mView != null) {
                        mView.setLoading(result);
                    }
                }
            }.execute();
        }
    }
}
