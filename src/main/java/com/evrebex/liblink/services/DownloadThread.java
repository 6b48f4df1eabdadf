/*
 * Downloads a file with an HTTP GET on its own thread into the service's download folder,
 * publishing the total size and the running byte count through fields of the owning service. A
 * progress monitor started partway through polls those counts and reports completion. This thread
 * only reports failure, through the service's handler, which runs the notification updates and the
 * cleanup.
 */
package com.evrebex.liblink.services;

import com.evrebex.liblink.util.AppLog;
import com.evrebex.liblink.util.Constants;
import com.evrebex.liblink.util.FileUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

class DownloadThread extends Thread {

    final UpdateApplicationService service;
    final String url;

    DownloadThread(UpdateApplicationService service, String url) {
        this.service = service;
        this.url = url;
    }

    @Override
    public void run() {
        HttpParams httpParams = new BasicHttpParams();
        // Connecting and each read are each limited to ten seconds; a stalled read throws an
        // IOException that ends in the failure path below.
        HttpConnectionParams.setConnectionTimeout(httpParams, UpdateApplicationService.CONNECT_TIMEOUT);
        HttpConnectionParams.setSoTimeout(httpParams, UpdateApplicationService.SOCKET_TIMEOUT);

        HttpClient client = new DefaultHttpClient(httpParams);
        HttpGet get = new HttpGet(url);
        boolean failed = true;
        FileOutputStream fileOutputStream = null;
        try {
            HttpResponse response = client.execute(get);
            // Any status other than 200 becomes an IOException, so it takes the same failure path
            // as a network error.
            if (response.getStatusLine().getStatusCode() != 200) {
                throw new IOException(response.getStatusLine().toString());
            }
            HttpEntity entity = response.getEntity();
            // totalBytes must be set before the monitor starts, because its loop runs only while
            // the downloaded count does not exceed it.
            service.totalBytes = entity.getContentLength();
            AppLog.log(UpdateApplicationService.TAG, "" + service.totalBytes);
            InputStream is = entity.getContent();

            File folder = new File(Constants.DOWNLOAD_DIR);
            if (!folder.exists()) {
                folder.mkdirs();
            }

            FileUtils.deleteFile(Constants.DOWNLOAD_DIR + UpdateApplicationService.APK_FILE_NAME);

            //start progress monitor
            new Thread(service.new ProgressMonitor()).start();

            if (is != null) {

                File file = new File(Constants.DOWNLOAD_DIR + UpdateApplicationService.APK_FILE_NAME);
                fileOutputStream = new FileOutputStream(file);

                byte[] buf = new byte[1024];

                int ch;
                while ((ch = is.read(buf)) != -1) {
                    fileOutputStream.write(buf, 0, ch);
                    // Each chunk is added to the shared count that the monitor polls; reads may
                    // return fewer than 1,024 bytes, so a 2,500-byte body can take more than three
                    // chunks to reach 2,500.
                    service.downloadedBytes += ch;
                }
            }

            if (fileOutputStream != null) {
                fileOutputStream.flush();
                fileOutputStream.close();
            }
            // Reached only when the whole stream was read and the file was closed without an
            // exception.
            failed = false;
        } catch (ClientProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // Closes the file left open by a failed read or write, and the connection under the
            // entity's stream.
            if (fileOutputStream != null) {
                try {
                    fileOutputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            client.getConnectionManager().shutdown();
            // Failure is reported on an exception or on a short body. With totalBytes 1000,
            // reading 1000 bytes sends nothing here and the monitor reports completion, while
            // reading only 600 sends MSG_FAILED.
            if (failed || service.downloadedBytes < service.totalBytes) {
                service.handler.sendEmptyMessage(UpdateApplicationService.MSG_FAILED);
            }
        }
    }
}
