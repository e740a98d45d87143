/*
 * Callbacks that report file outcomes: exported, imported and shared files as File objects, or an
 * error message.
 */
package com.melvaren.app.callback;

import java.io.File;

/**
 * 文件操作接口调用。
 */

public interface FileView extends BaseView {

    void showExportedFile(File file);

    void showImportedFile(File file);

    void showFileError(String msg);

    void showSharedFile(File file);
}
