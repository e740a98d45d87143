/*
 * Stand-in for TakePhoto (com.jph.takephoto): there is no camera or gallery, so every pick takes
 * the image file named by the system property "stub.takephoto.file" (a capture copies it to the
 * requested file); a crop copies the image to its output. With no file given the pick is cancelled.
 */
package com.jph.takephoto.app;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.jph.takephoto.model.CropOptions;
import com.jph.takephoto.model.TException;
import com.jph.takephoto.model.TImage;
import com.jph.takephoto.model.TResult;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class TakePhotoImpl implements TakePhoto {

    private final TakeResultListener listener;

    public TakePhotoImpl(Activity activity, TakeResultListener listener) {
        this.listener = listener;
    }

    @Override
    public void onPickFromGallery() {
        File given = givenFile();
        if (given == null) {
            listener.takeCancel();
        } else {
            listener.takeSuccess(TResult.of(new TImage(given.getAbsolutePath())));
        }
    }

    @Override
    public void onPickFromCapture(Uri outPutUri) {
        File given = givenFile();
        if (given == null) {
            listener.takeCancel();
            return;
        }
        deliverCopy(given, new File(outPutUri.getPath()));
    }

    @Override
    public void onCrop(Uri imageUri, Uri outPutUri, CropOptions options) throws TException {
        deliverCopy(new File(imageUri.getPath()), new File(outPutUri.getPath()));
    }

    private void deliverCopy(File from, File to) {
        try {
            if (!from.getCanonicalPath().equals(to.getCanonicalPath())) {
                copy(from, to);
            }
            listener.takeSuccess(TResult.of(new TImage(to.getAbsolutePath())));
        } catch (IOException e) {
            listener.takeFail(null, e.getMessage());
        }
    }

    private static File givenFile() {
        String path = System.getProperty("stub.takephoto.file");
        if (path == null || path.isEmpty() || !new File(path).isFile()) {
            return null;
        }
        return new File(path);
    }

    private static void copy(File from, File to) throws IOException {
        File parent = to.getParentFile();
        if (parent != null) {
            parent.mkdirs();
        }
        try (InputStream in = new FileInputStream(from); OutputStream out = new FileOutputStream(to)) {
            byte[] buffer = new byte[8192];
            int len;
            while ((len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }
}
