/*
 * Builds a multipart form from the text parameters and the given files, then sends it through
 * Backend's shared call path, which yields the answer's uuid string. Each file is first copied
 * into the cache directory under a name from a counter that every instance shares, then attached
 * as image/jpeg. The copies stay on disk, listed per instance, until cleanCachedFiles deletes
 * them.
 */
package net.zalsarix.app;

import android.content.Context;

import com.google.common.collect.Multimap;
import com.google.common.io.Files;

import org.json.JSONObject;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Call;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.Request;
import okhttp3.RequestBody;

/**
 * Uploads photos as multipart. Each file goes out as a copy in the cache directory, named by its
 * number in the batch. The analysed response is the uploaded file's id.
 */
public class BackendPhoto extends Backend {
    /**
     * Only incremented, so names don't repeat until resetUploadNumber sets it back; starting from
     * 1, two files become upload1.jpg and upload2.jpg.
     */
    private static int uploadNumber = 1;

    private final ArrayList<File> cachedFiles = new ArrayList<>();

    public BackendPhoto(Context context) {
        super(context);
    }

    public static void resetUploadNumber(int number) {
        uploadNumber = number;
    }

    /**
     * Returns null, and calls onFailure, when a file can't be copied.
     */
    public Call call(String url, String method, Multimap<String, String> params, HashMap<String, File> files,
                     BackendCallback callback) {
        MultipartBody.Builder body = new MultipartBody.Builder().setType(MultipartBody.FORM);
        for (Map.Entry<String, String> param : params.entries()) {
            body.addFormDataPart(param.getKey(), param.getValue());
        }

        try {
            for (Map.Entry<String, File> file : files.entrySet()) {
                File cachedFile = new File(context.getCacheDir(), "upload" + uploadNumber++ + ".jpg");
                // Recorded before the copy, so cleanCachedFiles also removes a partly written file
                // when Files.copy throws.
                cachedFiles.add(cachedFile);
                Files.copy(file.getValue(), cachedFile);
                body.addFormDataPart(file.getKey(), cachedFile.getName(),
                        RequestBody.create(cachedFile, MediaType.parse("image/jpeg")));
            }
        } catch (Exception e) {
            callback.onFailure(null, e);
            return null;
        }

        return call(new Request.Builder().url(url).method(method, body.build()).build(), callback);
    }

    @Override
    protected Object analyzeResponse(JSONObject response) throws Exception {
        return response.getString("uuid");
    }

    public void cleanCachedFiles() {
        for (File file : cachedFiles) {
            file.delete();
        }
        cachedFiles.clear();
    }
}
