/*
 * Sends form POSTs over HttpURLConnection and turns the JSON envelope of the answer (status, code,
 * desc, data) into a RequestConfig. Parameters gathered through the put methods are either
 * AES-encrypted into key, v and data fields or sent as plain fields, in a multipart or URL-encoded
 * body. With chunkUpload set, an upload file over 2 MB goes through an init call that returns a
 * key, then parallel UploadPieceTask posts, then a closing call with pu=3. An answer carrying
 * piece info is fetched in parallel by DownloadPieceTask into tmp-d- files, assembled into the
 * target and checked by MD5; on a mismatch the piece info is kept beside the target so a later
 * call with resume set can continue within two hours. Each parallel request runs on its own client
 * made by copy().
 */
package com.melvaren.lib.common.http;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.melvaren.lib.common.crypto.AesCrypto;
import com.melvaren.lib.common.logging.AnalyticsHub;
import com.melvaren.lib.common.logging.LogHub;
import com.melvaren.lib.common.io.FileOps;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public class HttpClient implements Cloneable {

    // 请求的标记
    private String tag;

    /**
     * Request parameters shared by every put variant; a repeated key keeps only the last value.
     * buildParams turns them into form fields at send time.
     */
    private JSONObject params = new JSONObject();
    /**
     * Applied in openConnection after the fixed headers, so an entry here can replace one of them,
     * for example Content-Type.
     */
    private HashMap<String, String> headers = new HashMap<>();

    /**
     * Only consulted in uploadResumable when both an upload file and a downloadClient are passed.
     */
    private boolean chunkUpload = false;
    /**
     * When false, uploadResumable deletes earlier tmp- files in the download folder instead of
     * reusing the saved piece info.
     */
    private boolean resume = false;
    /**
     * Switches the body from multipart to application/x-www-form-urlencoded; in that mode
     * executePost writes no file part and no closing boundary.
     */
    private boolean formEncoded = false;
    private boolean encrypt = true;
    private String url;

    /**
     * Both timeouts are in seconds; openConnection multiplies them by 1000.
     */
    private int readTimeout = 90;
    private int connectTimeout = 45;

    public boolean getResume() {
        return resume;
    }

    public void setResume(boolean flag) {
        resume = flag;
    }

    public void setChunkUpload(boolean chunkUpload) {
        this.chunkUpload = chunkUpload;
    }

    public String getTag() {
        return tag;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public void setFormEncoded(boolean formEncoded) {
        this.formEncoded = formEncoded;
    }

    public void setEncrypt(boolean flag) {
        encrypt = flag;
    }

    /**
     * Every put, putX and addParam overload stores into the same params object, so they differ
     * only in the value type accepted.
     */
    public void put(String key, int val) {
        params.put(key, val);
    }

    public void putDouble(String key, double val) {
        params.put(key, val);
    }

    public void put(String key, String val) {
        params.put(key, val);
    }

    public void put(String key, JSONArray val) {
        params.put(key, val);
    }

    public void put(String key, JSONObject val) {
        params.put(key, val);
    }

    public void putString(String key, String val) {
        params.put(key, val);
    }

    public void putInt(String key, int val) {
        params.put(key, val);
    }

    public void putArray(String key, JSONArray val) {
        params.put(key, val);
    }

    public void putObject(String key, JSONObject val) {
        params.put(key, val);
    }

    public void addParam(String key, String val) {
        params.put(key, val);
    }

    public void addParam(String key, int val) {
        params.put(key, val);
    }

    /**
     * Object.clone copies fields one by one, so url, tag, timeouts and flags carry over and the
     * headers map stays shared with the original; only params is replaced by its own clone. The
     * fallback branch copies just tag and leaves the other settings at their defaults.
     */
    public HttpClient copy() {
        HttpClient client;
        try {
            client = (HttpClient)super.clone();
        } catch (CloneNotSupportedException ex) {
            client = new HttpClient();
            client.tag = tag;
        }
        client.params = params.clone();
        return client;
    }

    public void addHeader(String key, String val) {
        headers.put(key, val);
    }

    public void setConnectTimeout(int val) {
        connectTimeout = val;
    }

    public void setReadTimeout(int val) {
        readTimeout = val;
    }

    /**
     * No file and no download target, so the request goes straight to executePost as a plain
     * parameter post.
     */
    public RequestConfig post(String requestURL) {
        return upload(requestURL, null, null);
    }

    public RequestConfig request(String requestURL) {
        return post(requestURL);
    }

    /**
     * Stores the address for execute() and returns this so the two calls can be chained.
     */
    public HttpClient url(String requestURL) {
        url = requestURL;
        return this;
    }

    /** 请求 url() 给出的地址, 返回应答的 data */
    public String execute() {
        // getData holds the envelope's data field; executePost leaves it unset on a non-200
        // status, a network error or an unparseable body.
        return post(url).getData();
    }

    /**
     * resumeClient lands in the downloadClient slot with no download file, so it only matters as
     * the per-piece client template for a chunked upload.
     */
    public RequestConfig upload(String requestURL, File uploadFile, HttpClient resumeClient) {
        return uploadResumable(requestURL, uploadFile, null, resumeClient);
    }

    public RequestConfig uploadResumable(String requestURL, File uploadFile, File downloadFile, HttpClient downloadClient) {
        // Derived from the URL's last path segment, so downloads from the same endpoint into the
        // same folder share one piece info file.
        String pieceInfoName = pieceInfoName(requestURL);
        // The resume check needs both a target file and a client to fetch pieces with; a call
        // missing either skips straight to sending.
        if (downloadFile != null && downloadClient != null) {
            // 判断并回调上次下载失败的任务
            File pieceInfoFile = new File(downloadFile.getParent(), pieceInfoName);
            // 如果没有上次下载缓存，或者清除了缓存，则删除之前的临时块及缓存，然后创建下载
            if (!(resume && pieceInfoFile.exists())) {
                // Without resume or without a saved info file, every name containing "tmp-" in the
                // target folder is removed, including any piece files from an earlier attempt.
                deleteTempFiles(downloadFile.getParentFile());
            } else {
                long timeDelta = System.currentTimeMillis() - pieceInfoFile.lastModified();
                // Two hours is 7,200,000 ms; an info file written 3 hours ago gives a delta of
                // 10,800,000, so the temp files are discarded and a fresh request is sent.
                if (timeDelta > 2 * 60 * 60 * 1000) {
                    deleteTempFiles(downloadFile.getParentFile());
                    LogHub.log("MMRHttp", "pieceInfo is invalid, all temp file deleted");
                } else {
                    // 没有超过两个小时，可以继续之前的下载，直接读取并解析之前的块信息文件中的数据
                    try {
                        FileInputStream stream = new FileInputStream(pieceInfoFile);
                        // The whole info file is read in one call; its length is cast to int.
                        byte[] buffer = new byte[(int)pieceInfoFile.length()];
                        stream.read(buffer);
                        stream.close();
                        String pieceInfo = new String(buffer);
                        // Code 10000 and the saved text as data make downloadPieces handle the
                        // resumed info exactly like a fresh server answer. No request is sent on
                        // this path, and the existing tmp-d- piece files are left in place for
                        // reuse.
                        RequestConfig config = new RequestConfig();
                        config.setCode(10000);
                        config.setStatus("success");
                        config.setData(pieceInfo);
                        LogHub.log("MMRHttp", "pieceInfo is valid, continue last post");
                        return downloadPieces(config, downloadFile, downloadClient, pieceInfoName);
                    } catch (IOException ex) {
                        deleteTempFiles(downloadFile.getParentFile());
                    }
                }
            }
        }
        // Example: a 5,242,880-byte file exceeds 2,097,152 and is split; a 1 MB file is sent whole
        // in one multipart request with pu set to "0".
        if (chunkUpload && uploadFile != null && downloadClient != null) {
            long fileSize = uploadFile.length();
            if (fileSize > 2*1024*1024)
                return uploadInPieces(requestURL, uploadFile, downloadFile, downloadClient);
            put("pu", String.valueOf(0));
        }
        // A timed analytics event keyed by the URL brackets the request; the early returns above
        // do not start it.
        AnalyticsHub.recordEvent(requestURL, true);
        HashMap<String, String> map = buildParams();
        RequestConfig config = executePost(requestURL, map, uploadFile, downloadFile);
        // downloadPieces only acts on code 10000 with a pieces key; any other answer, such as a
        // 220 result from saveDownload, passes through unchanged.
        if (downloadFile != null) {
            config = downloadPieces(config, downloadFile, downloadClient, pieceInfoName);
        }
        AnalyticsHub.endTimedEvent(requestURL, 30000);
        return config;
    }

    /**
     * Runs on the client that received the original call; `client` is the template each piece
     * request is copied from.
     */
    private RequestConfig uploadInPieces(String requestURL, File uploadFile, File downloadFile, HttpClient client) {
        put("pu", String.valueOf(1));
        RequestConfig config = new RequestConfig();
        config.setStatus("failure");
        config.setErrorMessage("分片上传失败");
        long fileSize = uploadFile.length();
        // 5,242,880 bytes / 2,097,152 = 2, plus 1 gives 3 pieces. The cap of 30 means files past
        // about 60 MB get pieces larger than 2 MB.
        int pieceCount = (int) (fileSize / (2L * 1024 * 1024)) + 1;
        if (pieceCount > 30)
            pieceCount = 30;
        RequestConfig result = config;
        ExecutorService executor = null;
        try {
            String uploadMD5 = FileOps.computeMd5(uploadFile);
            JSONObject uploadConfig = new JSONObject();
            uploadConfig.put("count", String.valueOf(pieceCount));
            uploadConfig.put("md5", uploadMD5);
            put("pieces", uploadConfig);
            // Init request on this client with pu=1 and the piece count and whole-file MD5;
            // passing no file makes it a plain post, so this call does not recurse into splitting.
            RequestConfig initResult = uploadResumable(requestURL, null, null, null);
            if (initResult.getCode() != 10000) {
                return config;
            }
            String key = JSONObject.parseObject(initResult.getData()).getString("key");
            // The +1 rounds up so pieceCount pieces cover the file: 5,242,880 / 3 = 1,747,626, so
            // pieceSize is 1,747,627 and the last piece gets 5,242,880 − 2 × 1,747,627 = 1,747,626
            // bytes. downloadPieces uses the same formula for offsets.
            int pieceSize = (int) (fileSize / pieceCount + 1);
            ArrayList<Future<RequestConfig>> futures = new ArrayList<>();
            executor = Executors.newFixedThreadPool(5);
            for (int i = 0; i < pieceCount; i++) {
                JSONObject pieceParams = new JSONObject();
                pieceParams.put("key", key);
                // Piece numbers are 1-based while offsets use the 0-based index i.
                pieceParams.put("n", i + 1);
                HttpClient uploadClient = client.copy();
                uploadClient.put("pu", "2");
                uploadClient.put("pieces", pieceParams);
                int size = i == pieceCount - 1 ? (int) (fileSize - (pieceCount - 1) * pieceSize) : pieceSize;
                Future<RequestConfig> future = executor.submit(new UploadPieceTask(requestURL, uploadFile, uploadClient, i * pieceSize, size));
                futures.add(future);
            }
            // shutdown accepts no new tasks but lets the submitted ones finish; the loop below
            // waits for all of them before any result is read.
            executor.shutdown();
            // block until all tasks have completed
            while (!executor.isTerminated()) {}
            // the first piece that did not answer 10201 becomes the result
            for (Future<RequestConfig> future : futures) {
                RequestConfig pieceResult = future.get();
                if (pieceResult.getCode() != 10201) {
                    result = pieceResult;
                    break;
                }
                config.setCode(pieceResult.getCode());
            }
            if (result.getCode() == 10201) {
                HttpClient downloadClient = client.copy();
                JSONObject downloadConfig = new JSONObject();
                downloadConfig.put("key", key);
                downloadClient.put("pieces", downloadConfig);
                downloadClient.put("pu", "3");
                // Closing request with pu=3 and the key; downloadFile and client are passed on so
                // an answer that carries piece info can be downloaded in parallel.
                result = downloadClient.uploadResumable(requestURL, null, downloadFile, client);
                LogHub.log("MMRHttp", "piece upload result code = "+result.getCode()+", desc = "+result.getMessage()+", status = "+result.getStatus());
            }
        } catch (Exception ex) {
            // On any failure the result is whatever was assigned so far, at first the "failure"
            // config built above.
            if (executor != null) {
                executor.shutdown();
            }
            ex.printStackTrace();
        }
        return result;
    }

    private RequestConfig downloadPieces(RequestConfig config, File targetFile, HttpClient client, String pieceInfoName) {
        // Only code 10000 with a target file is treated as possible piece info; other configs are
        // returned untouched.
        if (config.getCode() == 10000 && targetFile != null) {
            String text = config.getData();
            ExecutorService executor = null;
            try {
                JSONObject pieceConfig = JSONObject.parseObject(text);
                if (pieceConfig.containsKey("pieces")) {
                    int pieceCount = pieceConfig.getIntValue("count");
                    String md5 = pieceConfig.getString("md5");
                    String key = pieceConfig.getString("key");
                    // Size comes from an int field, so this path handles files up to
                    // Integer.MAX_VALUE bytes.
                    int fileSize = pieceConfig.getIntValue("size");
                    int pieceSize = fileSize / pieceCount + 1;
                    JSONArray pieces = pieceConfig.getJSONArray("pieces");
                    if (pieceCount <= 0 || fileSize < 0 || pieces == null || pieces.size() < pieceCount) {
                        throw new IOException("invalid piece info");
                    }
                    // Preallocating the target to its full length lets each task write its piece
                    // at its own offset in any order.
                    RandomAccessFile raf = new RandomAccessFile(targetFile, "rw");
                    raf.setLength(fileSize);
                    raf.close();
                    executor = Executors.newFixedThreadPool(5);
                    for (int i = 0; i < pieceCount; i++) {
                        // Each task gets its own client copy so the per-piece "pieces" parameter
                        // does not collide between threads.
                        HttpClient downloadClient = client.copy();
                        JSONObject piece = (JSONObject)pieces.get(i);
                        int n = piece.getIntValue("n");
                        int s = piece.getIntValue("s");
                        String m = piece.getString("m");
                        // The long cast keeps (n−1)×pieceSize from overflowing int before the
                        // bounds test; a piece whose end would pass fileSize aborts the whole
                        // download.
                        if (n < 1 || n > pieceCount || s < 0 || (long) (n - 1) * pieceSize + s > fileSize) {
                            throw new IOException("invalid piece info");
                        }
                        JSONObject pieceInfo = new JSONObject();
                        pieceInfo.put("key", key);
                        pieceInfo.put("n", n);
                        downloadClient.put("pieces", pieceInfo);
                        // Offset example: with fileSize 5,242,880 and 3 pieces, pieceSize is
                        // 1,747,627, so piece n=3 starts at 3,495,254.
                        DownloadPieceTask task = new DownloadPieceTask(targetFile, downloadClient, (n-1)*pieceSize, s, m);
                        executor.execute(task);
                    }
                    executor.shutdown();
                    // block until all tasks have completed
                    while (!executor.isTerminated()) {}
                    // Tasks report no result, so a piece that failed all its attempts only shows
                    // up here as an MD5 mismatch over the whole file.
                    String targetMd5 = FileOps.computeMd5(targetFile);
                    if (md5.equals(targetMd5)) {
                        LogHub.log("MMRHttp", "checksum success");
                        config.setStatus("success");
                        // Code 220 is set on both outcomes; the status field tells success from
                        // failure.
                        config.setCode(220);
                        config.setErrorMessage("下行文件成功,保存至: "+ targetFile.getAbsolutePath());
                        // On success the tmp-d- pieces and this endpoint's piece info file are
                        // deleted together.
                        deleteTempFiles(targetFile.getParentFile());
                    } else {
                        LogHub.log("MMRHttp", "checksum fail");
                        config.setStatus("failure");
                        config.setCode(220);
                        config.setErrorMessage("文件下载失败");
                        // The partial target is removed, but the tmp-d- pieces stay so a resumed
                        // call can skip pieces already fetched.
                        targetFile.delete();
                        LogHub.log("MMRHttp", "save pieceInfo");
                        File file = new File(targetFile.getParent(), pieceInfoName);
                        // An existing info file is not rewritten, so its lastModified time, which
                        // the two-hour check reads, keeps the time of the first save.
                        if (!file.exists()) {
                            FileOutputStream stream = new FileOutputStream(file);
                            try {
                                stream.write(text.getBytes());
                            } finally {
                                stream.close();
                            }
                        }
                        LogHub.log("MMRHttp", "save time = "+ file.lastModified()+", save name = "+ pieceInfoName);
                    }
                }
            } catch (Exception ex) {
                // Any parse, validation or I/O error in this block ends as a failure result with
                // code 220.
                if (executor != null) {
                    executor.shutdown();
                }
                config.setStatus("failure");
                config.setCode(220);
                config.setErrorMessage("分片下载失败");
            }
        }
        return config;
    }

    /**
     * Example: a URL ending in "/api/fetch" gives "tmp-pieceInfo-fetch"; the "tmp-" prefix means
     * deleteTempFiles removes it along with the piece files.
     */
    private String pieceInfoName(String requestURL) {
        int index = requestURL.lastIndexOf("/") + 1;
        return "tmp-pieceInfo-" + requestURL.substring(index);
    }

    /**
     * Matches names that contain "tmp-" anywhere, not only as a prefix, among the folder's direct
     * entries.
     */
    private void deleteTempFiles(File folder) {
        File[] files = folder.listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String filename) {
                return filename.contains("tmp-");
            }
        });
        // listFiles returns null when the path is not a directory or cannot be read, and then
        // nothing is deleted.
        if (files == null) {
            return;
        }
        for (File file : files) {
            file.delete();
        }
    }

    /**
     * The encrypted form sends three fields (key, v and data) in place of the parameters; the same
     * request id is both sent as key and passed to encrypt.
     */
    private HashMap<String, String> buildParams() {
        HashMap<String, String> map = new HashMap<>();
        if (encrypt) {
            // Disabling circular reference detection makes fastjson write a repeated nested object
            // in full instead of as a $ref marker.
            String message = JSON.toJSONString(params, SerializerFeature.DisableCircularReferenceDetect);
            String requestId = AesCrypto.newRequestId();
            String encryptData = AesCrypto.encrypt(message, requestId);
            String v = AesCrypto.getVersion();
            map.put("key", requestId);
            map.put("v", v);
            map.put("data", encryptData);
        } else {
            for (String key : params.keySet()) {
                // Nested JSONObject and JSONArray values are sent as their JSON text.
                map.put(key, params.get(key).toString());
            }
        }
        return map;
    }

    /**
     * Writes a multipart part whose body is the file compressed with gzip; the boundary text
     * matches the Content-Type set in openConnection.
     */
    private void writeFilePart(DataOutputStream stream, String key, File targetFile) throws IOException {
        stream.writeBytes("--***mmr***\r\n");
        stream.writeBytes("Content-Disposition: form-data; name=\"" + key + "\"; filename=\"" + targetFile.getName() + "\"\r\n");
        stream.writeBytes("Content-Type: application/octet-stream\r\n");
        stream.writeBytes("\r\n");
        stream.flush();
        FileInputStream in = new FileInputStream(targetFile);
        try {
            GZIPOutputStream zipOut = new GZIPOutputStream(stream);
            byte[] buffer = new byte[8192];
            int bytesRead = -1;
            while ((bytesRead = in.read(buffer)) != -1) {
                zipOut.write(buffer, 0, bytesRead);
            }
            // finish writes the gzip trailer without closing the underlying stream, so the
            // trailing CRLF and later boundaries can still be written.
            zipOut.finish();
        } finally {
            in.close();
        }
        stream.writeBytes("\r\n");
        stream.flush();
    }

    private void writeTextPart(DataOutputStream stream, String key, String value) throws IOException {
        stream.writeBytes("--***mmr***\r\n");
        stream.writeBytes("Content-Type: text/plain\r\n");
        stream.writeBytes("Content-Disposition: form-data; name=\"" + key + "\"\r\n");
        stream.writeBytes("\r\n" + value + "\r\n");
        stream.flush();
    }

    /**
     * Iteration follows HashMap order, so field order in the body is not fixed.
     */
    private void writeParams(DataOutputStream stream, HashMap<String, String> map) throws IOException {
        if (formEncoded) {
            StringBuilder params = new StringBuilder();
            for (String key : map.keySet()) {
                if (params.length() != 0) {
                    params.append('&');
                }
                String value = map.get(key);
                // URLEncoder output is plain ASCII, which writeBytes carries unchanged.
                params.append(URLEncoder.encode(key, "UTF-8"));
                params.append('=');
                params.append(URLEncoder.encode(value, "UTF-8"));
            }
            stream.writeBytes(params.toString());
            return;
        }
        for (String key : map.keySet()) {
            writeTextPart(stream, key, map.get(key));
        }
    }

    private HttpURLConnection openConnection(String requestURL) throws IOException {
        URL URL = new URL(requestURL);
        HttpURLConnection connection = (HttpURLConnection) URL.openConnection();
        connection.setReadTimeout(readTimeout * 1000);
        connection.setConnectTimeout(connectTimeout * 1000);
        connection.setUseCaches(false);

        // A body is always written, so output must be enabled before getOutputStream is called in
        // executePost.
        connection.setDoOutput(true);
        connection.setDoInput(true);

        connection.setRequestMethod("POST");
        connection.addRequestProperty("Content-Encoding", "gzip");
        connection.setRequestProperty("Charset", "UTF-8");
        connection.setRequestProperty("Connection", "keep-alive");
        connection.setRequestProperty("Cache-Control", "no-cache");
        if (formEncoded) {
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        } else {
            connection.setRequestProperty("Content-Type", "multipart/form-data;boundary=***mmr***");
        }
        for (String key : headers.keySet()) {
            connection.setRequestProperty(key, headers.get(key));
        }
        return connection;
    }

    private RequestConfig executePost(String requestURL, HashMap<String, String> map, File uploadFile, File downloadFile) {
        HttpURLConnection connection = null;
        RequestConfig resultObj = new RequestConfig();
        InputStream stream = null;
        try {
            connection = openConnection(requestURL);
            if (downloadFile != null) {
                // Asked for only when a download target is given; saveDownload reads the 220 body
                // through a GZIPInputStream.
                connection.setRequestProperty("Accept-Encoding", "gzip");
            }
            DataOutputStream request = new DataOutputStream(connection.getOutputStream());
            resultObj.setErrorMessage("参数上传失败");
            writeParams(request, map);
            if (!formEncoded) {
                if (uploadFile != null) {
                    resultObj.setErrorMessage("数据上传失败");
                    writeFilePart(request, "file", uploadFile);
                }
                // The closing boundary is written after the last part, whether or not a file part
                // was added.
                request.writeBytes("--***mmr***--\r\n");
            }
            request.flush();
            request.close();

            AnalyticsHub.recordEvent("获取请求响应", true);
            int responseCode = connection.getResponseCode();
            AnalyticsHub.endTimedEvent("获取请求响应", 8000);

            if (responseCode != HttpURLConnection.HTTP_OK) {
                // A 220 status skips JSON parsing; the body is streamed into downloadFile by
                // saveDownload.
                if (responseCode == 220) {
                    return saveDownload(downloadFile, connection);
                }
                // error responses carry their body in the error stream
                stream = connection.getErrorStream();
                if (stream == null) {
                    stream = connection.getInputStream();
                }
                InputStreamReader isr = new InputStreamReader(stream);
                BufferedReader br = new BufferedReader(isr);
                StringBuilder sb = new StringBuilder();
                String s = null;
                while ((s = br.readLine()) != null) {
                    sb.append(s).append("\r\n");
                }
                br.close();
                isr.close();
                stream.close();
                String body = sb.toString();
                resultObj.setStatus("exception");
                resultObj.setCode(responseCode);
                resultObj.setErrorMessage("服务繁忙,请稍候重试("+responseCode+")");
                resultObj.setBody(body);
                return resultObj;
            }

            stream = connection.getInputStream();
            InputStreamReader isr = new InputStreamReader(stream);
            BufferedReader br = new BufferedReader(isr);
            StringBuilder sb = new StringBuilder();
            String s = null;
            while ((s = br.readLine()) != null) {
                sb.append(s).append("\r\n");
            }
            br.close();
            isr.close();
            stream.close();
            String body = sb.toString();

            try {
                // Trims any text before the first brace and after the last, such as the CRLF the
                // read loop appends. With no brace, begin is −1, substring throws, and the catch
                // below marks the result as a parse failure.
                int begin = sb.indexOf("{");
                int end = sb.lastIndexOf("}") + 1;
                body = sb.substring(begin, end);
                JSONObject result = JSONObject.parseObject(body);
                resultObj.setBody(body);
                resultObj.setStatus(result.getString("status"));
                resultObj.setCode(result.getIntValue("code"));
                resultObj.setErrorMessage(result.getString("desc"));
                resultObj.setData(result.getString("data"));
            } catch (Exception e) {
                resultObj.setStatus("exception");
                resultObj.setErrorMessage("数据解析失败");
                AnalyticsHub.logError("/F/Http/post/parse", "requestURL: "+ requestURL + " " + body, e);
            }
            
        } catch (MalformedURLException ex) {
            resultObj.setStatus("exception");
            resultObj.setErrorMessage(ex.getMessage());
            resultObj.setErrorMessage("请求异常");
        } catch (IOException ex) {
            resultObj.setStatus("exception");
            resultObj.setErrorMessage(ex.getMessage());
            resultObj.setErrorMessage("网络异常,请检查您的网络");
        } finally {
            // Closing again after the explicit close above does no harm; disconnect releases the
            // connection whatever path was taken.
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
            if (connection != null) {
                connection.disconnect();
            }
        }
        return resultObj;
    }

    /**
     * Returns code 220 in every case; status and message tell whether the file was written. Stream
     * errors propagate to executePost's IOException handler.
     */
    private RequestConfig saveDownload(File downloadFile, HttpURLConnection connection) throws IOException {
        AnalyticsHub.recordEvent("下行文件", true);
        RequestConfig config = new RequestConfig();
        if (downloadFile == null) {
            config.setStatus("failure");
            config.setCode(220);
            config.setErrorMessage("请提供下行文件保存路径");
        } else {
            // The response is written only if FileOps.recreateFile reports that the target file
            // could be prepared.
            if (FileOps.recreateFile(downloadFile)) {
                GZIPInputStream stream = new GZIPInputStream(connection.getInputStream());
                try {
                    FileOutputStream output = new FileOutputStream(downloadFile);
                    try {
                        int bytesRead = -1;
                        byte[] buffer = new byte[65536];
                        while ((bytesRead = stream.read(buffer)) != -1) {
                            output.write(buffer, 0, bytesRead);
                        }
                    } finally {
                        output.close();
                    }
                } finally {
                    stream.close();
                }
                config.setStatus("success");
                config.setCode(220);
                config.setErrorMessage("下行文件成功,保存至: "+ downloadFile.getAbsolutePath());
            } else {
                config.setStatus("failure");
                config.setCode(220);
                config.setErrorMessage("创建文件失败,文件路径为: "+ downloadFile.getAbsolutePath());
            }
        }
        AnalyticsHub.endTimedEvent("下行文件", 10000);
        return config;
    }

    @Override
    public Object clone() {
        // Delegates to copy, so clone also gives a fresh params and a headers map shared with the
        // original.
        return copy();
    }

    /**
     * Fetches one piece into a tmp-d- file next to the target, checks its MD5, then copies it into
     * the target at its offset; it reports nothing back, and failures surface only in the caller's
     * MD5 check.
     */
    private class DownloadPieceTask implements Runnable {

        private String tag;
        private File file;
        private HttpClient client;
        private int offset;
        private int size;
        private String md5;

        public DownloadPieceTask(File file, HttpClient client, int offset, int size, String md5) {
            // The tag stands in for the request URL: run posts to client.getTag(), not to the URL
            // of the outer call.
            this.tag = client.getTag();
            this.file = file;
            this.client = client;
            this.offset = offset;
            this.size = size;
            this.md5 = md5;
        }

        @Override
        public void run() {
            String md5 = this.md5;
            // Up to three attempts, one second apart; after the third the task ends without
            // writing its range.
            for (int i = 0; i < 3; i++) {
                File file = new File(this.file.getParent(), "tmp-d-"+offset);
                RequestConfig config = new RequestConfig();
                // A piece file kept from an earlier attempt counts as fetched and goes straight to
                // the MD5 check, which is how resumed downloads skip finished pieces.
                if (file.exists()) {
                    config.setStatus("success");
                } else {
                    // Passing the piece file as download target with no downloadClient skips the
                    // resume branch, and a 220 answer is saved by saveDownload.
                    config = client.uploadResumable(tag, null, file, null);
                }
                if (config.getStatus().equals("success")) {
                    try {
                        String targetMd5 = FileOps.computeMd5(file);
                        // A piece is used only when its MD5 matches and the file holds at least
                        // the expected byte count.
                        if (md5.equals(targetMd5) && size >= 0 && size <= file.length()) {
                            FileInputStream in = new FileInputStream(file);
                            try {
                                RandomAccessFile out = new RandomAccessFile(this.file, "rw");
                                try {
                                    byte[] buffer = new byte[size];
                                    // Only a single read that fills the buffer is written to the
                                    // target; a short read leaves that range untouched, and the
                                    // task still returns.
                                    if (in.read(buffer) == size) {
                                        out.seek(offset);
                                        out.write(buffer);
                                    }
                                } finally {
                                    out.close();
                                }
                            } finally {
                                in.close();
                            }
                            return;
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
                // Deleting the bad or failed piece makes the next attempt request it again instead
                // of reusing it.
                file.delete();
                try {
                    TimeUnit.MILLISECONDS.sleep(1000);
                } catch (InterruptedException ex) {
                    ex.printStackTrace();
                }
            }
        }
    }

    /**
     * Uploads one byte range of the file as its own request, retrying on 20302, and hands the last
     * answer back through its Future.
     */
    private class UploadPieceTask implements Callable {

        private String tag;
        private File file;
        private HttpClient client;
        private int offset;
        private int size;

        public UploadPieceTask(String tag, File file, HttpClient client, int offset, int size) {
            // Here tag holds the request URL the piece is posted to.
            this.tag = tag;
            this.file = file;
            this.client = client;
            this.offset = offset;
            this.size = size;
        }

        public RequestConfig uploadPiece() throws InterruptedException {
            RequestConfig config = new RequestConfig();
            // These values are returned unchanged if copying the slice into the temp file fails.
            config.setCode(20302);
            config.setStatus("failure");
            // The slice is copied into a separate file because the upload path sends whole files;
            // the finally block deletes it whatever the outcome.
            File file = new File(this.file.getParent(), "tmp-u-"+ offset);
            try {
                FileOutputStream out = new FileOutputStream(file);
                try {
                    RandomAccessFile in = new RandomAccessFile(this.file, "r");
                    try {
                        in.seek(offset);
                        byte[] buffer = new byte[size];
                        // A single read into the buffer; the whole buffer is written out
                        // regardless of how many bytes the read returned.
                        in.read(buffer);
                        out.write(buffer);
                    } finally {
                        in.close();
                    }
                } finally {
                    out.close();
                }
                for (int i = 0; i < 3; i++) {
                    // No downloadClient is passed, so uploadResumable's chunking branch is skipped
                    // and the slice goes out in one request.
                    config = client.uploadResumable(tag, file, null, null);
                    if (config.getCode() == 10201) {
                        break;
                    } else if (config.getCode() == 20302) {
                        TimeUnit.MILLISECONDS.sleep(1000);
                    } else {
                        LogHub.log("MMRHttp", "upload fail with other code = "+config.getCode());
                        break;
                    }
                }
            } catch (IOException ex) {
                ex.printStackTrace();
            } finally {
                file.delete();
            }
            return config;
        }

        @Override
        public Object call() throws InterruptedException {
            return uploadPiece();
        }
    }
}
