/*
 * Uploads a local file to a file server, in one request or as a first block plus offset blocks,
 * optionally asking first by SHA-1 digest whether the server already holds the content. The public
 * entry points run that digest check, then call the eleven-argument uploadFullFile, which marks
 * the path as in progress and calls uploadFullFileImp to drive uploadFileFirstBlock and
 * uploadOtherBlock with per-block retries. Server replies fill instance fields that the getters
 * read back. Two static path-keyed collections, shared by all instances, hold resume state and
 * refuse a second simultaneous upload of one path. pause and cancel only set flags that are
 * checked between requests.
 */
package com.xiaomi.channel.common.network;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.xiaomi.channel.common.utils.CommonUtils;
import com.xiaomi.systemdoctor.util.MiliaoAccountManager;

import java.io.File;
import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class FileUploader {
    private static final String TAG = "SystemDoctor_" + FileUploader.class.getName();
    public static final int MAIN_AVATAR = 0;
    public static final int NEXT_AVATAR = 1;
    public static final String UPLOAD_AVATAR_IMAGE = "ico";
    /**
     * Slice sizes the constructor picks from: 163840 bytes on Wi-Fi, 20480 bytes otherwise. A file
     * no longer than the slice goes up in a single request.
     */
    public static final long MAX_SIZE_PER_SLICE_WIFI = 160 * 1024;
    public static final long MAX_SIZE_PER_SLICE_NON_WIFI = 20 * 1024;
    /**
     * Limit on consecutive failed attempts for one block, counted in mCurRetry, so each block gets
     * three tries in a row.
     */
    private static final int MAX_RETRY_TIMES = 3;
    /**
     * Sent as the "slave" value by checkAvatarDigest. It stays NEXT_AVATAR unless the avatar
     * constructor sets it.
     */
    private int mAvatarType = NEXT_AVATAR;
    /**
     * Consecutive failures of the current block. It is reset to 0 at the start of each
     * uploadFullFileImp run and after each block succeeds.
     */
    private int mCurRetry = 0;
    /**
     * Set by uploadOtherBlock when the server answers Err with reason "404". It stops block
     * retries and makes uploadFullFile discard resume data and start over once.
     */
    private boolean mPrivInvalidate;
    /**
     * Current slice length in bytes. It decides single versus multi-block upload and every block
     * boundary, and it rounds resume offsets, so changing it between a failed upload and its
     * resume shifts where the resume starts.
     */
    private long MAX_SIZE_PER_SLICE = 20 * 1024;
    private final Context mContext;
    /**
     * Caller listener for the current run. The block methods wrap it so that only
     * uploadFullFileImp delivers onCompleted or onFailed.
     */
    private Utils.OnUploadProgress mUploadProgress;
    private boolean mCanceled;
    private boolean mPaused;
    /**
     * Resume state per absolute path. It is written when a later block exhausts its retries or
     * when a resume id is passed in, read at the start of a multi-block run, and removed on
     * completion, on cancel or after a 404 invalidation.
     */
    private static ConcurrentHashMap<String, ResumeData> sFileUploadProgress = new ConcurrentHashMap<String, ResumeData>();
    /**
     * Absolute paths with an upload running in any instance. uploadFullFile refuses a path that is
     * already in the set.
     */
    private static Set<String> sUploadingFiles = Collections.synchronizedSet(new HashSet<String>());
    /**
     * Filled from the first block's reply (down.url, tmpid, _hostingserver) or restored from
     * resume data. uploadOtherBlock sends tempResId and hostingServer with every later block and
     * throws if either is empty.
     */
    private String downloadUrl;
    private String tempResId;
    private String hostingServer;

    private String mLink;
    private String mThumbLink;
    private String mRealLink;
    private String mMp3Link;
    private String mResId;
    /**
     * Holds the whole JSON text of the final successful reply, not a file extension; isUploaded
     * tests it for emptiness.
     */
    private String mExtension;

    private String mThumbSmall1Link;
    private String mThumbSmall2Link;
    private String mThumbSmall1;
    private String mThumbSmall2;
    /**
     * Set by setThumbInfo. When it is true and the MIME type contains "image", the last request
     * also asks for thumbnails of the given sizes.
     */
    private boolean mIsOpenAppUpload = false;

    /**
     * Recipient sent as the "to" parameter unless the caller's parameters already carry one. An
     * empty or null value sends no "to".
     */
    private final String mTo;

    public FileUploader(Context context, String to) {
        mContext = context;
        mTo = to;
        mCanceled = false;
        mPaused = false;
        // The slice size is fixed here from the network state at construction, so a later switch
        // between Wi-Fi and mobile does not change it. Only setSliceSize overrides it.
        if (CommonUtils.isWIFIConnected(context)) {
            MAX_SIZE_PER_SLICE = MAX_SIZE_PER_SLICE_WIFI;
        } else {
            MAX_SIZE_PER_SLICE = MAX_SIZE_PER_SLICE_NON_WIFI;
        }
    }
    
    public FileUploader(Context context,int avatarType){
        // Reuses the general constructor with "ico" as the recipient, so avatar uploads send
        // to=ico.
        this(context,UPLOAD_AVATAR_IMAGE);
        mAvatarType=avatarType; 
    }

    public long getSliceSize() {
        return MAX_SIZE_PER_SLICE;
    }

    public void setSliceSize(long sliceSize) {
        // The block loop reads the slice size again at every boundary, so calling this during an
        // upload changes the size of the remaining blocks.
        MAX_SIZE_PER_SLICE = sliceSize;
    }

    public String getHostingServer() {
        return hostingServer;
    }

    public String getResId() {
        return mResId;
    }

    public String getTempResId() {
        return tempResId;
    }

    public String getExtension() {
        return mExtension;
    }

    public String getDownloadUrl() {
        return downloadUrl;
    }

    public String getLink() {
        return mLink;
    }

    public String getRealLink() {
        return mRealLink;
    }

    public String getThumbLink() {
        return mThumbLink;
    }

    public String getThumbSmall1Link() {
        return mThumbSmall1Link;
    }

    public String getThumbSmall2Link() {
        return mThumbSmall2Link;
    }

    public void setThumbInfo(String thumbSmall1, String thumbSmall2) {
        // The two sizes are later joined into the thumbsize parameter, and they also name the
        // reply keys thumb_<size> that are read after the final request.
        mIsOpenAppUpload = true;
        mThumbSmall1 = thumbSmall1;
        mThumbSmall2 = thumbSmall2;
    }

    public boolean checkResult(String result) {
        // Treats an R value whose text begins with "404" or "401" as failure; anything else
        // passes, including an object. For example, "401 denied" fails, while {"resid":"a"}
        // passes.
        if (result.startsWith("404") || result.startsWith("401")) {
            return false;
        }
        return true;
    }

    public boolean checkDigest(File file, Utils.OnUploadProgress uploadProgress) {
        // Asks the server whether content with this SHA-1 already exists for the current user. On
        // an ok reply the existing resource's id and links are stored as after a full upload, the
        // listener gets onCompleted, and true means no upload is needed. A missing digest, an
        // empty reply, a non-ok status or any caught exception yields false.
        String oriFilePath = file.getAbsolutePath();
        try {
            byte[] digest = CommonUtils.getFileSha1Digest(oriFilePath);
            if (digest != null) {
                String sha1Str = CommonUtils.getHexString(digest);
                if (!TextUtils.isEmpty(sha1Str)) {
                    ArrayList<NameValuePair> nameVals = new ArrayList<NameValuePair>();
                    nameVals.add(new BasicNameValuePair("uuid", MiliaoAccountManager.getInstance()
                            .getUuid()));
                    nameVals.add(new BasicNameValuePair("d", sha1Str));
                    Map<String, Integer> sids = new HashMap<String, Integer>();
                    sids.put("files-api.example", 0);
                    String postUrl = String.format("http://files-api.example/v3/user/%s/mms/digest",
                            MiliaoAccountManager.getInstance().getUuid());
                    String retSt = Utils.doHttpPostV3(mContext, postUrl, nameVals, sids);
                    if (!TextUtils.isEmpty(retSt)) {
                        JSONObject rootObj = new JSONObject(retSt);
                        // R is read once as text for checkResult and then as an object. A plain
                        // string R that passes checkResult makes getJSONObject throw
                        // JSONException, which ends in false.
                        if ("ok".equalsIgnoreCase(rootObj.getString("S"))
                                && checkResult(rootObj.getString("R"))) {
                            JSONObject jsonObj = rootObj.getJSONObject("R");
                            // resid is required, because getString throws when it is absent; the
                            // other fields default to empty strings.
                            mResId = jsonObj.getString("resid");
                            mLink = jsonObj.optString("link");
                            mRealLink = jsonObj.optString("reallink");
                            mThumbLink = jsonObj.optString("thumblink");
                            mThumbSmall1Link = jsonObj.optString("thumb_" + mThumbSmall1);
                            mThumbSmall2Link = jsonObj.optString("thumb_" + mThumbSmall2);
                            mMp3Link = jsonObj.optString("link_mp3");
                            // Storing the raw reply here is what makes isUploaded report true.
                            mExtension = retSt;
                            if (uploadProgress != null) {
                                uploadProgress.onCompleted();
                            }
                            // Clears the in-progress marker for this path, because a digest hit
                            // ends the upload without the block path.
                            sUploadingFiles.remove(oriFilePath);
                            return true;
                        }
                    }
                }
            }
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * check local digest to file server with slave
     */
    public boolean checkAvatarDigest(File file, Utils.OnUploadProgress uploadProgress) {
        // Sends the same digest query as checkDigest, to the avatar endpoint and with the avatar
        // type added as slave. On success only mRealLink is set, from the R value read as text,
        // and mExtension is left unchanged.
        String oriFilePath = file.getAbsolutePath();
        try {
            byte[] digest = CommonUtils.getFileSha1Digest(oriFilePath);
            if (digest != null) {
                String sha1Str = CommonUtils.getHexString(digest);
                if (!TextUtils.isEmpty(sha1Str)) {
                    ArrayList<NameValuePair> nameVals = new ArrayList<NameValuePair>();
                    nameVals.add(new BasicNameValuePair("uuid", MiliaoAccountManager.getInstance()
                            .getUuid()));
                    nameVals.add(new BasicNameValuePair("d", sha1Str));
                    Map<String, Integer> sids = new HashMap<String, Integer>();
                    sids.put("files-api.example", 0);
                    nameVals.add(new BasicNameValuePair("slave", String.valueOf(mAvatarType)));
                    String postUrl = String.format("http://files-api.example/v3/user/%s/mms/avatardigest",
                            MiliaoAccountManager.getInstance().getUuid());
                    String retSt = Utils.doHttpPostV3(mContext, postUrl, nameVals, sids);
                    if (!TextUtils.isEmpty(retSt)) {
                        JSONObject rootObj = new JSONObject(retSt);
                        if ("ok".equalsIgnoreCase(rootObj.getString("S"))
                                && checkResult(rootObj.getString("R"))) {
                            mRealLink = rootObj.getString("R");
                            if (uploadProgress != null) {
                                uploadProgress.onCompleted();
                            }
                            sUploadingFiles.remove(oriFilePath);
                            return true;
                        }
                    }
                }
            }
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * upload avatar file with slave; after a successful upload the digest is checked
     * 
     * @param firstTrunkUrl
     *            upload server url for the first block
     * @param otherTrunksUrl
     *            upload server url for the other blocks
     * @param file
     *            source file
     * @param mimeType
     *            MIME type
     * @param checkSHA1
     *            true to check the digest in file server before uploading
     * @return true if success, false otherwise.
     */
    public boolean uploadAvatarFullFile(String firstTrunkUrl, String otherTrunksUrl, File file, String mimeType,
            List<NameValuePair> params, Utils.OnUploadProgress uploadProgress, boolean checkSHA1) {
        // A paused or canceled instance returns false at once, before any network work.
        if (mCanceled) {
            return false;
        }

        if (mPaused) {
            return false;
        }
        if (checkSHA1) {
            boolean bRet = checkAvatarDigest(file, uploadProgress);
            if (bRet)
                return bRet;
        }
        // After a successful upload the digest query runs again only to fetch the avatar link, and
        // its outcome becomes the result. A completed upload followed by a failed query therefore
        // still returns false.
        boolean ret = uploadFullFile(firstTrunkUrl, otherTrunksUrl, file, mimeType, params, uploadProgress,
                checkSHA1, null, 0, null, null);
        if (ret) {
            // The upload has already reported completion.
            return checkAvatarDigest(file, null);
        } else
            return false;
    }

    /**
     * upload multipart file
     * 
     * @param firstTrunkUrl
     *            upload server url for the first block
     * @param otherTrunksUrl
     *            upload server url for the other blocks
     * @param file
     *            source file
     * @param mimeType
     *            MIME type
     * @param checkSHA1
     *            true to enable check same digest in file server, false to
     *            disable check
     * @return true if success, false otherwise.
     */
    public boolean uploadFullFile(String firstTrunkUrl, String otherTrunksUrl, File file, String mimeType,
            List<NameValuePair> params, Utils.OnUploadProgress uploadProgress, boolean checkSHA1) {
        // With checkSHA1 true and the content already on the server, this returns true without
        // uploading. Otherwise it starts an upload with no resume id, and uploadFullFileImp still
        // picks up any resume data already stored for the path.
        if (mCanceled) {
            return false;
        }

        if (mPaused) {
            return false;
        }

        if (checkSHA1) {
            boolean bRet = checkDigest(file, uploadProgress);
            if (bRet)
                return bRet;
        }
        return uploadFullFile(firstTrunkUrl, otherTrunksUrl, file, mimeType, params, uploadProgress, checkSHA1,
                null, 0, null, null);
    }

    /**
     * upload multipart file
     * 
     * @param firstTrunkUrl
     *            upload server url for the first block
     * @param otherTrunksUrl
     *            upload server url for the other blocks
     * @param file
     *            source file
     * @param mimeType
     *            MIME type
     * @param checkSHA1
     *            not used here; the digest check is done by the callers
     * @param resumeTempResId : resume resource id
     * @param uploadedLen  : uploaded length
     * @return true if success, false otherwise.
     */
    public boolean uploadFullFile(String firstTrunkUrl, String otherTrunksUrl, File file, String mimeType,
            List<NameValuePair> params, Utils.OnUploadProgress uploadProgress, boolean checkSHA1,
            String resumeTempResId, long uploadedLen, String hostingServer, String downloadUrl) {
        final String oriFilePath = file.getAbsolutePath();
        // Cancel drops both the in-progress marker and the resume data, while pause drops only the
        // marker so that a later call can continue.
        if (mCanceled) {
            sUploadingFiles.remove(oriFilePath);
            sFileUploadProgress.remove(oriFilePath);
            return false;
        }
        if (mPaused) {
            sUploadingFiles.remove(oriFilePath);
            return false;
        }

        ResumeData data;
        boolean bret = false;
        // A resume id from the caller overrides any stored resume state for this path.
        if (resumeTempResId != null) {
            if (!sFileUploadProgress.containsKey(oriFilePath)) {
                data = new ResumeData();
                sFileUploadProgress.put(oriFilePath, data);
            } else {
                data = sFileUploadProgress.get(oriFilePath);
            }
            // re calculate uploaded length
            data.uploadedLength = (uploadedLen / MAX_SIZE_PER_SLICE - 1) * MAX_SIZE_PER_SLICE;
            if (data.uploadedLength < 0) {
                data.uploadedLength = 0;
            }
            data.hostingServer = hostingServer;
            data.tempResId = resumeTempResId;
            data.downloadUrl = downloadUrl;
        }
        // Set.add checks and marks in one step. If another instance is already uploading this
        // path, the call returns false and leaves that upload alone, although the resume data
        // above has already been updated.
        if (!sUploadingFiles.add(oriFilePath)) {
            Log.w(TAG, "uploading the file, ignore this request!");
            return false;
        }
        bret = uploadFullFileImp(firstTrunkUrl, otherTrunksUrl, file, mimeType, params, uploadProgress);
        if (!bret) {
            // A 404 means the server no longer knows the temporary resource. Stored resume data is
            // dropped and, after cancel and pause are checked again, one complete upload from
            // offset 0 is tried.
            if (mPrivInvalidate) {
                sFileUploadProgress.remove(oriFilePath);
                if (mCanceled) {
                    sUploadingFiles.remove(oriFilePath);
                    sFileUploadProgress.remove(oriFilePath);
                    return false;
                }
                if (mPaused) {
                    sUploadingFiles.remove(oriFilePath);
                    return false;
                }
                mCurRetry = 0;
                mPrivInvalidate = false;
                // retry upload again
                bret = uploadFullFileImp(firstTrunkUrl, otherTrunksUrl, file, mimeType, params, uploadProgress);
            }
        }
        // A cancel that arrives during the upload still turns a success into false and discards
        // resume data.
        if (mCanceled) {
            sUploadingFiles.remove(oriFilePath);
            sFileUploadProgress.remove(oriFilePath);
            return false;
        }

        // Reached on success or on ordinary failure. Only the in-progress marker is cleared, so
        // resume data saved by uploadFullFileImp survives for the next attempt.
        sUploadingFiles.remove(oriFilePath);
        return bret;
    }

    private boolean uploadFullFileImp(String firstTrunkUrl, String otherTrunksUrl, File file, String mimeType,
            List<NameValuePair> params, Utils.OnUploadProgress uploadProgress) {
        final String filePath = file.getAbsolutePath();
        // Kept in a field so that the block methods can wrap it.
        mUploadProgress = uploadProgress;
        mCurRetry = 0;

        // Files longer than one slice are split, while a file of exactly the slice size goes up in
        // one request.
        if (file.length() > MAX_SIZE_PER_SLICE) {
            long uploadedLen = 0;
            // Restores the offset and the first block's server ids that an earlier failed run
            // saved.
            if (sFileUploadProgress.containsKey(filePath)) {
                ResumeData data = sFileUploadProgress.get(filePath);
                uploadedLen = data.uploadedLength;
                tempResId = data.tempResId;
                hostingServer = data.hostingServer;
                downloadUrl = data.downloadUrl;
            }
            // The first block always covers bytes 0 up to one slice.
            final long headBlockSize = MAX_SIZE_PER_SLICE;
            // the first block
            while (uploadedLen == 0
                    && !uploadFileFirstBlock(firstTrunkUrl, file, mimeType, headBlockSize, false, params)) {
                // The first block is sent only when nothing is recorded as uploaded. Reaching the
                // retry limit reports onFailed, while cancel or pause return false with no report
                // and no saved resume data.
                mCurRetry++;
                if (mCurRetry >= MAX_RETRY_TIMES) {
                    Log.e(TAG, "reach max retry times while trying uploading the first block");
                    if (mUploadProgress != null) {
                        mUploadProgress.onFailed();
                    }
                    return false;
                } else if (mCanceled) {
                    return false;
                } else if (mPaused) {
                    return false;
                }
            }
            // After a fresh first block the offset moves on by one slice; a resumed run starts at
            // the restored offset.
            if (uploadedLen == 0) {
                uploadedLen += headBlockSize;
            }
            // other blocks
            if (mCanceled) {
                return false;
            } else{
                if (mPaused) {
                    return false;
                }
            }
            // Walks the file slice by slice. With 50000 bytes and 20480-byte slices, the offset is
            // 20480 after the first block. Bytes 20480 to 40960 go as a middle block. Then 40960 +
            // 20480 >= 50000 marks 40960 to 50000 as last, and the offset 61440 ends the loop.
            while (uploadedLen < file.length()) {
                // An exact fit also counts as last: a 40960-byte file ends with the block from
                // 20480 to 40960 marked last.
                final boolean isLast = (uploadedLen + MAX_SIZE_PER_SLICE >= file.length());
                long tmpTo = (isLast ? file.length() : uploadedLen + MAX_SIZE_PER_SLICE);
                while (!uploadOtherBlock(otherTrunksUrl, file, mimeType, uploadedLen, tmpTo, isLast, params)) {
                    // After a 404 the temporary resource is gone, so this returns without retrying
                    // and leaves the restart to uploadFullFile.
                    if (mPrivInvalidate) {
                        return false;
                    }

                    // save progress
                    mCurRetry++;
                    // Resume state is saved here, when retries run out. The saved offset is the
                    // start of the failing block, and uploadFullFile rounds it back again only
                    // when a caller passes it in as uploadedLen.
                    if (mCurRetry >= MAX_RETRY_TIMES) {
                        Log.e(TAG, "reach max retry times while trying uploading the block " + uploadedLen
                                        / MAX_SIZE_PER_SLICE);
                        ResumeData data;
                        if (!sFileUploadProgress.containsKey(file.getAbsolutePath())) {
                            data = new ResumeData();
                            sFileUploadProgress.put(file.getAbsolutePath(), data);
                        } else {
                            data = sFileUploadProgress.get(file.getAbsolutePath());
                        }
                        data.uploadedLength = uploadedLen;
                        data.hostingServer = hostingServer;
                        data.tempResId = tempResId;
                        data.downloadUrl = downloadUrl;
                        if (mUploadProgress != null) {
                            mUploadProgress.onFailed();
                        }
                        return false;
                    } else if (mCanceled) {
                        return false;
                    } else if (mPaused) {
                        return false;
                    }
                }
                mCurRetry = 0;
                // Advances a full slice even after the shorter last block, which is what ends the
                // loop.
                uploadedLen += MAX_SIZE_PER_SLICE;

                if (mCanceled) {
                    return false;
                } else {
                    if (mPaused) {
                        return false;
                    }
                }
            }
            // complete
            sFileUploadProgress.remove(file.getAbsolutePath());
            if (mUploadProgress != null) {
                mUploadProgress.onCompleted();
            }
            return true;
        } else {
            // upload in one block
            if (params == null) {
                params = new ArrayList<NameValuePair>();
            }

            boolean bret = false;
            // A CRC32 read failure fails the upload before any request is sent.
            if (!addLastBlockParameters(file, mimeType, params)) {
                if (mUploadProgress != null) {
                    mUploadProgress.onFailed();
                }
                return bret;
            }

            // Sends the whole file with st=2, so the reply carries the final resource fields.
            bret = uploadFileFirstBlock(firstTrunkUrl, file, mimeType, file.length(), true, params);

            if (mUploadProgress != null) {
                if (bret) {
                    mUploadProgress.onCompleted();
                } else {
                    mUploadProgress.onFailed();
                }
            }

            return bret;
        }
    }

    /**
     * upload file to upload server
     * 
     * @param url
     *            upload server url
     * @param file
     *            source file
     * @param mimeType
     *            MIME type
     * @param blockEnd
     *            block end position of source file
     * @param isLastBlock
     *            true to indicate the file's last block, false otherwise.
     * @return true if success, false otherwise.
     */
    public  boolean uploadFileFirstBlock(String url, File file, String mimeType,
            long blockEnd, boolean isLastBlock,List<NameValuePair> params) {
        // Copies the caller's parameters, so the st, uuid and to values added below stay out of
        // the caller's list and out of the next retry.
        ArrayList<NameValuePair> curParams  = new ArrayList<NameValuePair>();
        if (params != null) {
            for (NameValuePair onePair : params) {
                curParams.add(new BasicNameValuePair(onePair.getName(), onePair.getValue()));
            }
        }
        boolean ret = false;
        tryAddToParam(curParams);
        // st is 1 for a first block with more to follow and 2 when this request completes the
        // file.
        curParams.add(new BasicNameValuePair("st", !isLastBlock ? "1" : "2"));
        curParams.add(new BasicNameValuePair("uuid", MiliaoAccountManager.getInstance().getUuid()));
        // A false from Utils.prepareParameters fails this attempt without sending anything.
        if (!Utils.prepareParameters(mContext, curParams)) {
            return ret;
        }
        // All parameters travel in the URL query; the file bytes go to uploadMediaFile under the
        // name uploadfile0.
        Uri uri = Uri.parse(url);
        Uri.Builder builder = uri.buildUpon();
        for (NameValuePair p : curParams) {
            builder.appendQueryParameter(p.getName(), p.getValue());
        }

        String result = null;
        Utils.OnUploadProgress localUploadProgress = null;
        try {
            if (mUploadProgress != null) {
                // The wrapper passes on byte progress and onStart but swallows onFailed and
                // onCompleted, so one attempt never ends the caller's upload.
                localUploadProgress = new Utils.OnUploadProgress() {
                    @Override
                    public void onUploaded(long len) {
                        mUploadProgress.onUploaded(len);
                    }

                    @Override
                    public void onStart() {
                        mUploadProgress.onStart();
                    }

                    @Override
                    public void onFailed() {
                    }

                    @Override
                    public void onCompleted() {
                    }
                };
            }
            result = Utils.uploadMediaFile(mContext, builder.toString(), file, 0,
                    blockEnd, "uploadfile0", localUploadProgress);
        } catch (IOException e) {
        }
        // An IOException leaves result null and counts as a failed attempt, just like an empty or
        // non-ok reply.
        if (!TextUtils.isEmpty(result)) {
            try {
                JSONObject jo = new JSONObject(result);
                if ("ok".equalsIgnoreCase(jo.getString("S"))) {
                    JSONObject jsonObj = jo.getJSONObject("R");
                    // A final reply yields the resource fields. A partial reply yields the
                    // temporary id, download URL and hosting server that uploadOtherBlock needs,
                    // and a missing one of these three throws JSONException and fails the attempt.
                    if (isLastBlock) {
                        mResId = jsonObj.optString("resid");
                        mLink = jsonObj.optString("link");
                        mRealLink = jsonObj.optString("reallink");
                        mThumbLink = jsonObj.optString("thumblink");
                        mThumbSmall1Link = jsonObj.optString("thumb_" + mThumbSmall1);
                        mThumbSmall2Link = jsonObj.optString("thumb_" + mThumbSmall2);
                        mMp3Link = jsonObj.optString("link_mp3");
                        mExtension = result;
                    } else {
                        tempResId = jsonObj.getString("tmpid");
                        downloadUrl = jsonObj.getString("down.url");
                        hostingServer = jsonObj.getString("_hostingserver");
                    }
                    ret = true;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return ret;
    }

    /**
     * upload other block file to upload server
     * 
     * @param url
     *            upload server url
     * @param file
     *            source file
     * @param blockStart
     *            from file position
     * @param blockEnd
     *            to file position
     * @param isLastBlock
     *            true to indicate the file is last one, false otherwise.
     * @return true if success, false otherwise.
     */
    public boolean uploadOtherBlock(String url, File file, String mimeType, final long blockStart, long blockEnd,
            boolean isLastBlock, List<NameValuePair> params) {
        // Offset 0 belongs to uploadFileFirstBlock, and a block cannot be sent before the first
        // block's ids are known. Both cases throw instead of returning false.
        if (blockStart == 0) {
            throw new UnsupportedOperationException("the " + blockStart + " should not be zero.");
        } else if (TextUtils.isEmpty(tempResId) || TextUtils.isEmpty(hostingServer)) {
            throw new IllegalStateException("the first block is not uploaded yet. blockStart: " + blockStart);
        }

        boolean ret = false;
        ArrayList<NameValuePair> curParams  = new ArrayList<NameValuePair>();
        if (params != null) {
            for (NameValuePair onePair : params) {
                curParams.add(new BasicNameValuePair(onePair.getName(), onePair.getValue()));
            }
        }
        curParams.add(new BasicNameValuePair("uuid", MiliaoAccountManager.getInstance().getUuid()));
        curParams.add(new BasicNameValuePair("tmpid", tempResId));
        curParams.add(new BasicNameValuePair("_hostingserver", hostingServer));
        curParams.add(new BasicNameValuePair("offset", String.valueOf(blockStart)));
        curParams.add(new BasicNameValuePair("st", isLastBlock ? "2" : "1"));

        // Only the final block carries crc32, mt, fn, to and thumbsize; a CRC failure fails the
        // attempt.
        if (isLastBlock) {
            if (!addLastBlockParameters(file, mimeType, curParams)) {
                return ret;
            }
        }

        if (!Utils.prepareParameters(mContext, curParams)) {
            return ret;
        }

        Uri uri = Uri.parse(url);
        Uri.Builder builder = uri.buildUpon();
        for (NameValuePair p : curParams) {
            builder.appendQueryParameter(p.getName(), p.getValue());
        }

        String result = null;
        Utils.OnUploadProgress localUploadProgress = null;
        try {
            if (mUploadProgress != null) {
                // Progress is shifted by blockStart so that the listener sees the position in the
                // whole file. For example, 1000 bytes into the block starting at 20480 is reported
                // as 21480.
                localUploadProgress = new Utils.OnUploadProgress() {
                    @Override
                    public void onUploaded(long len) {
                        mUploadProgress.onUploaded(blockStart + len);
                    }

                    @Override
                    public void onStart() {
                    }

                    @Override
                    public void onFailed() {
                    }

                    @Override
                    public void onCompleted() {
                    }
                };
            }
            result = Utils.uploadMediaFile(mContext, builder.toString(), file, blockStart, blockEnd, "uploadfile0",
                    localUploadProgress);
        } catch (IOException e) {
        }
        if (!TextUtils.isEmpty(result)) {
            try {
                JSONObject jo = new JSONObject(result);
                if ("ok".equalsIgnoreCase(jo.getString("S"))) {
                    // Middle blocks need nothing from the reply.
                    if (!isLastBlock) {
                        return true;
                    }
                    JSONObject jsonObj = jo.getJSONObject("R");
                    mResId = jsonObj.optString("resid");
                    // Unlike the other fields, link is required here. If it is absent, the
                    // JSONException is caught and the attempt counts as failed.
                    mLink = jsonObj.getString("link");
                    mRealLink = jsonObj.optString("reallink");
                    mThumbLink = jsonObj.optString("thumblink");
                    mThumbSmall1Link = jsonObj.optString("thumb_" + mThumbSmall1);
                    mThumbSmall2Link = jsonObj.optString("thumb_" + mThumbSmall2);
                    mMp3Link = jsonObj.optString("link_mp3");
                    mExtension = result;
                    ret = true;
                } else if ("Err".equalsIgnoreCase(jo.getString("S"))) {
                    String reason = jo.getString("R");
                    Log.v(TAG, "uploadOtherBlock err reason\uff1a " + reason);
                    // Only reason 404 invalidates the temporary resource; any other Err reason is
                    // retried as an ordinary failure.
                    if ("404".equals(reason)) {
                        mPrivInvalidate = true;
                    }
                }
            } catch (JSONException e) {
            }
        }
        return ret;
    }

    private boolean addLastBlockParameters(File file, String mimeType, List<NameValuePair> params) {
        // Adds what the server needs to finish a file. The CRC32 covers the whole file even when
        // only its last block is sent.
        tryAddToParam(params);
        int crc32 = -1;
        try {
            crc32 = CommonUtils.getCheckSumCRC32(file);
        } catch (IOException e) {
            return false;
        }
        params.add(new BasicNameValuePair("crc32", String.valueOf(crc32)));
        params.add(new BasicNameValuePair("mt", mimeType));
        params.add(new BasicNameValuePair("fn", file.getName()));
        // Thumbnail sizes are joined with a comma: sizes "120" and "240" give thumbsize=120,240,
        // and an empty size leaves just the other one.
        if(mIsOpenAppUpload && mimeType.contains("image")){//this is a tag for openApp to get thumbnail link
           String thumbSize =null;
           if(!TextUtils.isEmpty(mThumbSmall1)){
                thumbSize = mThumbSmall1;
           }
           if(!TextUtils.isEmpty(mThumbSmall2)){
               if(!TextUtils.isEmpty(thumbSize)){
                   thumbSize += ","+mThumbSmall2;           
               }else{
                   thumbSize = mThumbSmall2;                
               }
           }
           if(!TextUtils.isEmpty(thumbSize)){
               params.add(new BasicNameValuePair("thumbsize", thumbSize));
           }
        }
        return true;
    }

    private void tryAddToParam(List<NameValuePair> params) {
        // Adds to=mTo at most once. A "to" entry already in the list wins, and an empty mTo adds
        // nothing.
        if (!TextUtils.isEmpty(mTo)) {
            for (NameValuePair pair : params) {
                if ("to".equals(pair.getName())) {
                    return;
                }
            }
            params.add(new BasicNameValuePair("to", mTo));
        }
    }

    public String getmMp3Link() {
        return mMp3Link;
    }

    public boolean isUploaded() {
        // True once checkDigest or a final reply has stored the raw JSON; checkAvatarDigest does
        // not set it.
        return !TextUtils.isEmpty(mExtension);
    }

    public void pause() {
        // Flags are checked between requests, not during one, so a block already being sent
        // finishes first. Nothing in this class clears them, so the instance then declines every
        // later upload call.
        mPaused = true;
    }

    public void cancel() {
        // Unlike pause, cancel also makes uploadFullFile discard the path's resume data.
        mCanceled = true;
    }

    /**
     * Saved position of an interrupted multi-block upload: the offset to continue from and the
     * server ids that later blocks must repeat.
     */
    private static class ResumeData {
        String tempResId;
        String hostingServer;
        String downloadUrl;
        long uploadedLength;
    }
}
