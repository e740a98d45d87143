/*
 * Prepares book sync requests on a caller-supplied HttpClient and starts them. Each method writes
 * the book ID, the version given at construction and usually a node, copies the client as a finish
 * client, adds request-only flags to the original, then calls upload or uploadResumable with the
 * file paths. Because the copy is taken midway, parameters set before copy() reach both clients
 * and those set after it reach only the original. Every method except the two pushes tags the
 * finish client with the URL whose last path segment is replaced by piece.
 */
package com.melvaren.sync;

import com.melvaren.lib.common.http.HttpClient;
import com.melvaren.lib.common.http.RequestConfig;
import com.melvaren.lib.common.logging.LogHub;

import java.io.File;

/**
 * 账套同步客户端
 * 
 */
public class BookSyncClient {
	private static final String CLASS_TAG = "MMRHttp";

	/**
	 * Sent as the version parameter on every request; the constructor always overwrites the 0
	 * default.
	 */
	private int version = 0;

	public BookSyncClient(int version) {
		this.version = version;
	}

	/**
	 * 构建分段式地址: 将url最后一段路径替换为 /piece.
	 * @param url 原地址
	 * @return 分段式地址
	 */
	private String buildPieceUrl(String url) {
		// Example: "/api/book/push" becomes "/api/book/piece". A URL with no slash gives -1 here,
		// and substring then throws StringIndexOutOfBoundsException.
		int end = url.lastIndexOf("/");
		return url.substring(0, end) + "/piece";
	}

	/**
	 * 基于账套拆分模式来上传
	 *
	 * @param url 必填
	 * @param bookPackageFilePath 必填
	 * @param bookId 必填
	 * @param client 必填
	 */
	public RequestConfig pushBookColumnDiff(String url, String bookPackageFilePath, String bookId, String node, final HttpClient client) {
        LogHub.log(CLASS_TAG, "pushBookColumnDiff");

		client.putString("bid", bookId);
		client.putString("version", String.valueOf(version));
		client.putString("node", node);
		client.putString("cmd", "upgrade");

		// Copied before chunk mode and vCheck are set, so the finish client carries bid, version,
		// node and cmd but neither of those two.
		HttpClient finishClient = client.copy();
		client.setChunkUpload(true);
		client.putString("vCheck", "1");
		
		return client.upload(url, new File(bookPackageFilePath), finishClient);
	}

	/**
	 * 
	 * @param url
	 * @param bookPackageFilePath
	 * @param bookId
	 * @param node 节点信息.
	 * @param client
	 * @param diff 是否需要验证.
	 */
	public RequestConfig pushBook(String url, String bookPackageFilePath, String bookId, String node, final HttpClient client, boolean diff) {
        LogHub.log(CLASS_TAG, "pushBook");

		client.putString("bid", bookId);
		client.putString("version", String.valueOf(version));
		client.putString("node", node);

		// Unlike pushBookColumnDiff, no cmd is sent here. The finish client again leaves out chunk
		// mode and vCheck.
		HttpClient finishClient = client.copy();
		client.setChunkUpload(true);
		
		if (diff) {
			client.putString("vCheck", "1");
		}
		else {
			client.putString("vCheck", "-1");
		}
		
		return client.upload(url, new File(bookPackageFilePath), finishClient);
	}


	/**
	 * 基于账套拆分模式来下载
	 *
	 * @param url 必填
	 * @param downloadFilePath 必填
	 * @param bookId 必填
	 * @param client 必填
	 */
	public RequestConfig pullBookColumnDiff(String url, String downloadFilePath, String tempFile, String bookId, String node, final HttpClient client) {
        LogHub.log(CLASS_TAG, "pullBookColumnDiff");

		client.putString("bid", bookId);
		client.putString("version", String.valueOf(version));
		client.putString("node", node);
		client.putString("cmd", "partUpgrade");

		HttpClient finishClient = client.copy();
		// Tagged with the piece URL derived from url. pd is added after the copy, so only the
		// original client sends it.
		finishClient.setTag(buildPieceUrl(url));
		client.putString("pd", String.valueOf(1));
		
		return client.uploadResumable(url, new File(downloadFilePath), new File(tempFile), finishClient);
	}

	/**
	 * 下载账套.
	 * @param url host的url
	 * @param downloadFilePath 下载的保存路径.
	 * @param tempFile 临时保存路径.
	 * @param bookId 要下载的账套id.
	 * @param node
	 * @param client 网络请求配置对象.
	 * @param type 同步类型，为2或3时按分段方式拉取
	 */
	public RequestConfig pullBook(String url, String downloadFilePath, String tempFile, String bookId, String node, final HttpClient client, int type) {
        LogHub.log(CLASS_TAG, "pullBook");

		client.putString("bid", bookId);
		client.putString("version", String.valueOf(version));
		client.putString("node", node);
		// Types 2 and 3 add cmd "part", and any other type sends no cmd. The cmd is set before the
		// copy, so the finish client carries it too.
		if (type == 3 || type == 2) {
			client.putString("cmd", "part");
		}

		HttpClient finishClient = client.copy();
		finishClient.setTag(buildPieceUrl(url));
		client.putString("pd", String.valueOf(1));
		
		return client.uploadResumable(url, new File(downloadFilePath), new File(tempFile), finishClient);
	}

	/**
	 * 初始化账套.
	 * @param url
	 * @param bookPackageFilePath
	 * @param bookId
	 * @param client
	 */
	public RequestConfig pullInitBook(String url, String bookPackageFilePath, String bookId, String tempFile, final HttpClient client) {
        LogHub.log(CLASS_TAG, "pullInitBook");

		client.putString("bid", bookId);
		client.putString("version", String.valueOf(version));

		HttpClient finishClient = client.copy();
		finishClient.setTag(buildPieceUrl(url));
		client.putString("pd", String.valueOf(1));
		// Here cmd is set after the copy, so unlike in pullBook the finish client does not carry
		// "part"; no node is sent.
		client.putString("cmd", "part");
		
		return client.uploadResumable(url, new File(bookPackageFilePath), new File(tempFile), finishClient);
	}


	/**
	 * 节点检查.
	 */
	public RequestConfig pullNodeCheck (String url, String bookPackageFilePath, String bookId,String tempFile, final HttpClient client) {
		client.putString("bid", bookId);
		client.putString("version", String.valueOf(version));
		client.putString("node", "nc");
		// pd is set before the copy, so here the finish client also carries it. The node is the
		// fixed value "nc", and chunk mode is set only on the original.
		client.putString("pd", String.valueOf(1));
		
		HttpClient finishClient = client.copy();
		finishClient.setTag(buildPieceUrl(url));
		client.setChunkUpload(true);
		
		return client.uploadResumable(url, new File(bookPackageFilePath), new File(tempFile), finishClient);
	}

}
