/*
 * Syncs a mobile app "suite" with Azure Blob Storage. It downloads the suite JSON, the applet JSON
 * files and their images and videos into a tree under the app's files directory. It builds
 * AzureMonitorFile records that describe those local copies, and it uploads user images and files
 * to public-read containers, returning their blob URLs. The methods are linked by their types: the
 * RTConfiguration from downloadSuiteJsonFile feeds getMonitorFiles, downloadSuiteAppletsJson,
 * downloadSuiteImages and getSuiteImages, and the RTApp list from downloadSuiteAppletsJson feeds
 * downloadAppletsMedia. Each download sets the local file's modified time to the blob's
 * last-modified time, so every LastModified string built here from a file mirrors the server copy.
 * Each method that touches storage catches its own exceptions and logs them or prints the stack
 * trace, then returns a partial list, null, false or "" rather than throwing.
 */
package com.nordevan.dcworks.helpers;

import android.content.Context;
import android.util.Log;

import com.nordevan.dcworks.models.AzureMonitorFile;
import com.nordevan.dcworks.models.Enums;
import com.nordevan.dcworks.models.LauncherField;
import com.nordevan.dcworks.models.RTApp;
import com.nordevan.dcworks.models.RTConfiguration;
import com.nordevan.dcworks.models.RTField;
import com.nordevan.dcworks.models.RTPage;
import com.google.gson.Gson;
import com.microsoft.azure.storage.CloudStorageAccount;
import com.microsoft.azure.storage.blob.BlobContainerPublicAccessType;
import com.microsoft.azure.storage.blob.CloudAppendBlob;
import com.microsoft.azure.storage.blob.CloudBlob;
import com.microsoft.azure.storage.blob.CloudBlobClient;
import com.microsoft.azure.storage.blob.CloudBlobContainer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

/**
 * Has only static methods and no fields, so calls share no memory state. What they share is the
 * directory layout (suite/, suite/applets/, suite/images/, suite/videos/ under getFilesDir()) and
 * the container names appsuites, apps, images, videos, uploadedimages and uploadedfiles.
 */
public class AzureStorageHelper {
    //region monitor files
    public static List<AzureMonitorFile> getMonitorFiles(Context context, RTConfiguration configuration){
        List<AzureMonitorFile> azureFileList = new ArrayList<AzureMonitorFile>();
        try{
            // For RealName "Sales" this resolves to <filesDir>/suite/Sales.json, the same path
            // downloadSuiteJsonFile writes when called with suiteName "Sales".
            File suiteJson = new File(context.getFilesDir() + "/suite/" + configuration.RealName + ".json");                        //Check Suite JSON
            if(suiteJson.exists()){
                AzureMonitorFile azureFile = new AzureMonitorFile();
                azureFile.FileName = configuration.RealName + ".json";
                azureFile.ContainerName = "appsuites";
                azureFile.DeviceFilePath = suiteJson.getAbsolutePath();
                // File.lastModified() holds the blob's time whenever the file was written by a
                // download method here, so this string reflects the server copy rather than the
                // local write time. Date.toString() formats it in the device's default time zone.
                azureFile.LastModified = new Date(suiteJson.lastModified()).toString();
                azureFile.FileType = "SuiteJson";
                azureFileList.add(azureFile);
            }

            // In SPA mode only the HomePage applet is listed, and it is added without an exists()
            // check. For a missing file, File.lastModified() returns 0, so LastModified then shows
            // the epoch instant.
            if(configuration.SPA){                                                                                                      //Check Applets JSON - SPA
               File appletJson = new File(context.getFilesDir() + "/suite/applets/" + configuration.HomePage + ".json");
               AzureMonitorFile azureFile = new AzureMonitorFile();
               azureFile.FileName = configuration.HomePage + ".json";
               azureFile.DeviceFilePath = appletJson.getAbsolutePath();
               azureFile.ContainerName = "apps";
               azureFile.LastModified = new Date(appletJson.lastModified()).toString();
               azureFile.FileType = "AppJson";
               azureFileList.add(azureFile);
            }
            else {                                                                                                                      //Check Applets JSON - Launcher
                // Launcher mode lists only applets whose file exists. A null Apps list throws
                // here; the exception is caught below, and the result then holds at most the suite
                // entry.
                for (String appletName : configuration.Apps) {
                    File appletJson = new File(context.getFilesDir() + "/suite/applets/" + appletName + ".json");
                    if(appletJson.exists()){
                        AzureMonitorFile azureFile = new AzureMonitorFile();
                        azureFile.FileName = appletName + ".json";
                        azureFile.ContainerName = "apps";
                        azureFile.DeviceFilePath = appletJson.getAbsolutePath();
                        azureFile.LastModified = new Date(appletJson.lastModified()).toString();
                        azureFile.FileType = "AppJson";
                        azureFileList.add(azureFile);
                    }
                }
            }
        }
        catch (Exception ex){
            Log.d("DC Works", "DC Works AzureStorageHelper getMonitorFiles() -> Exception: " + ex.getMessage());
        }
        return azureFileList;
    }
    //endregion

    //region applets
    public static List<RTApp> downloadSuiteAppletsJson(Context con, String azureStorageName, String accessKey, RTConfiguration configuration){
        List<RTApp> rtApps = new ArrayList<RTApp>();
        try{
            if(configuration.SPA){
                // Points the client at the public Azure cloud (endpoint suffix core.windows.net)
                // over HTTPS, authenticating with the shared account key.
                String storageConnectionString = "DefaultEndpointsProtocol=https;" + "AccountName=" + azureStorageName + ";AccountKey=" + accessKey + ";EndpointSuffix=core.windows.net";
                CloudStorageAccount storageAccount = CloudStorageAccount.parse(storageConnectionString);
                CloudBlobClient blobClient = storageAccount.createCloudBlobClient();
                CloudBlobContainer apps = blobClient.getContainerReference("apps");
                // Looks the blob up on the service, so the returned CloudBlob carries server
                // properties, including the last-modified time used below.
                CloudBlob cloudBlob = apps.getBlobReferenceFromServer(configuration.HomePage + ".json");           //Check SPA File in Container
                if(cloudBlob.exists()){
                    // The old copy is removed before the new download starts. If the download then
                    // fails, whatever bytes were written stay on disk, because nothing removes a
                    // partial file.
                    File downloadedFile = new File(con.getFilesDir() + "/suite/applets/" + configuration.HomePage + ".json");                       //Delete Local File
                    if(downloadedFile.exists()){
                        downloadedFile.delete();
                    }
                    // try-with-resources closes the stream even when download throws. flush() runs
                    // before close, so the bytes are on disk before the file is read back.
                    try (FileOutputStream fileOutputStream = new FileOutputStream(downloadedFile)) {                                                          //Download File
                        cloudBlob.download(fileOutputStream);
                        fileOutputStream.flush();
                    }
                    // The file just written is read back to get the text that Gson parses.
                    // The local timestamp is set to the blob's last-modified time, so the
                    // LastModified that getMonitorFiles later reads from this file reflects the
                    // server copy rather than the download time.
                    downloadedFile.setLastModified(cloudBlob.getProperties().getLastModified().getTime());
                    // Gson's fromJson returns null for empty text; the null check keeps such
                    // entries out of the returned list.
                    RTApp rtApp = new Gson().fromJson(Helper.readFileToString(downloadedFile), RTApp.class);
                    if(rtApp != null) rtApps.add(rtApp);
                }
            }
            else{                                                                                                                               //Launcher
                // A null or empty Apps list returns an empty list without any network call.
                if(configuration.Apps != null){
                    if(configuration.Apps.size() > 0){
                        for (String appName: configuration.Apps) {
                            // Each iteration builds its own account, client and container
                            // reference, so iterations share no client object.
                            String storageConnectionString = "DefaultEndpointsProtocol=https;" + "AccountName=" + azureStorageName + ";AccountKey=" + accessKey + ";EndpointSuffix=core.windows.net";
                            CloudStorageAccount storageAccount = CloudStorageAccount.parse(storageConnectionString);
                            CloudBlobClient blobClient = storageAccount.createCloudBlobClient();
                            CloudBlobContainer apps = blobClient.getContainerReference("apps");
                            CloudBlob cloudBlob = apps.getBlobReferenceFromServer(appName + ".json");           //Check Applet File in Container
                            // A name with no matching blob is skipped, and its local file is left
                            // untouched.
                            if(cloudBlob.exists()){
                                File downloadedFile = new File(con.getFilesDir() + "/suite/applets/" + appName + ".json");                       //Delete Local File
                                if(downloadedFile.exists()){
                                    downloadedFile.delete();
                                }
                                try (FileOutputStream fileOutputStream = new FileOutputStream(downloadedFile)) {                                                          //Download File
                                    cloudBlob.download(fileOutputStream);
                                    fileOutputStream.flush();
                                }

                                // Copies the blob's timestamp, as in the SPA branch, so
                                // getMonitorFiles reports the server time for this applet.
                                downloadedFile.setLastModified(cloudBlob.getProperties().getLastModified().getTime());
                                RTApp rtApp = new Gson().fromJson(Helper.readFileToString(downloadedFile), RTApp.class);
                                if(rtApp != null) rtApps.add(rtApp);
                            }
                        }
                    }
                }
            }
        }
        catch (Exception e){
            Log.d("DC Works", "DC Works AzureStorageHelper downloadSuiteAppletsJson() -> Exception: " + e.getMessage());
        }
        return rtApps;
    }
    //endregion

    //region file
    public static boolean downloadFile(String azureStorageName, String accessKey, String azContainerName, String azBlobName, String fileLocation){
        boolean result = false;
        try{
            File downloadedFile = new File(fileLocation);                       //Delete Local File
            if(downloadedFile.exists()){
                    downloadedFile.delete();
            }
            String storageConnectionString = "DefaultEndpointsProtocol=https;" + "AccountName=" + azureStorageName + ";AccountKey=" + accessKey + ";EndpointSuffix=core.windows.net";
            CloudStorageAccount storageAccount = CloudStorageAccount.parse(storageConnectionString);
            CloudBlobClient blobClient = storageAccount.createCloudBlobClient();
            CloudBlobContainer container = blobClient.getContainerReference(azContainerName);
            CloudBlob cloudBlob = container.getBlobReferenceFromServer(azBlobName);           //Get Blob from Container
            try (FileOutputStream fileOutputStream = new FileOutputStream(downloadedFile)) {                                                          //Download File
                cloudBlob.download(fileOutputStream);
                fileOutputStream.flush();
            }
            // The boolean from setLastModified is not checked, so true is returned even if the
            // timestamp could not be applied.
            downloadedFile.setLastModified(cloudBlob.getProperties().getLastModified().getTime());
            result = true;
        }
        catch (Exception e){
            Log.d("DC Works", "DC Works AzureStorageHelper downloadFile() -> Exception: " + e.getMessage());
        }
        return result;
    }

    /**
     * Runs the same steps as downloadFile and returns the same values. Its failures are logged
     * under the downloadFile() label, so log lines do not tell the two methods apart.
     */
    public static boolean updateDownloadFile(String azureStorageName, String accessKey, String azContainerName, String azBlobName, String fileLocation){
        boolean result = false;
        try{
            File downloadedFile = new File(fileLocation);                       //Delete Local File
            if(downloadedFile.exists()){
                downloadedFile.delete();
            }
            String storageConnectionString = "DefaultEndpointsProtocol=https;" + "AccountName=" + azureStorageName + ";AccountKey=" + accessKey + ";EndpointSuffix=core.windows.net";
            CloudStorageAccount storageAccount = CloudStorageAccount.parse(storageConnectionString);
            CloudBlobClient blobClient = storageAccount.createCloudBlobClient();
            CloudBlobContainer container = blobClient.getContainerReference(azContainerName);
            CloudBlob cloudBlob = container.getBlobReferenceFromServer(azBlobName);           //Get Blob from Container
            try (FileOutputStream fileOutputStream = new FileOutputStream(downloadedFile)) {                                                          //Download File
                cloudBlob.download(fileOutputStream);
                fileOutputStream.flush();
            }
            downloadedFile.setLastModified(cloudBlob.getProperties().getLastModified().getTime());
            result = true;
        }
        catch (Exception e){
            Log.d("DC Works", "DC Works AzureStorageHelper downloadFile() -> Exception: " + e.getMessage());
        }
        return result;
    }

    //endregion

    //region upload data file
    public static String uploadDataImage(String azStorageName, String azStorageKey, String imageData){
        String azureImageFileName = "";
        try{
            // The URL is assembled by hand to match the account and endpoint used in the
            // connection string. It must stay in step with the container name passed to
            // getContainerReference.
            String imageContainerUrl = "https://" + azStorageName + ".blob.core.windows.net/uploadedimages";
            String uploadedFileName = UUID.randomUUID().toString() + ".png";
            azureImageFileName = imageContainerUrl + "/" + uploadedFileName;
            String storageConnectionString = "DefaultEndpointsProtocol=https;" + "AccountName=" + azStorageName + ";AccountKey=" + azStorageKey + ";EndpointSuffix=core.windows.net";
            CloudStorageAccount storageAccount = CloudStorageAccount.parse(storageConnectionString);
            CloudBlobClient blobClient = storageAccount.createCloudBlobClient();
            CloudBlobContainer azContainer = blobClient.getContainerReference("uploadedimages");
            // The BLOB public access type lets anyone read individual blobs by URL without the
            // key, while the container's listing stays private. That is what makes the returned
            // URL usable on its own.
            azContainer.createIfNotExists(BlobContainerPublicAccessType.BLOB, null, null);
            CloudAppendBlob blob = azContainer.getAppendBlobReference(uploadedFileName);
            // The basic java.util.Base64 decoder accepts only bare base64. A
            // "data:image/png;base64," prefix or embedded line breaks throw
            // IllegalArgumentException, which ends in an empty return. Unlike uploadDataFileData,
            // this method strips no prefix.
            byte[] imageBuffer = Base64.getDecoder().decode(imageData);
            blob.uploadFromByteArray(imageBuffer,0,imageBuffer.length);
        }
        catch (Exception e){
            Log.d("DC Works", "DC Works AzureStorageHelper uploadDataImage() -> Exception: " + e.getMessage());
            azureImageFileName = "";
        }
        return azureImageFileName;
    }

    /**
     * Uploads base64 file content to "uploadedfiles" under a UUID name that keeps the original
     * extension, and returns the blob URL, or "" on failure. For example, fileName "report.pdf"
     * with fileData "data:application/pdf;base64,JVBE..." gives the extension ".pdf", and only
     * "JVBE..." is decoded. A null fileData throws and also yields "".
     */
    public static String uploadDataFileData(String azStorageName, String azStorageKey, String fileName, String fileData){
        String azureDataFileName = "";
        try{
            // Drops everything up to and including the first comma, which removes a data-URL
            // header. Input with no comma is decoded whole.
            int startIndex = fileData.indexOf(",");
            if(startIndex >= 0){
                fileData = fileData.substring((startIndex + 1));
            }
            // A null name or a name with no dot gives an empty extension. "a.tar.gz" keeps only
            // ".gz", and a trailing dot as in "notes." gives just ".".
            int lastDotIndex = (fileName == null) ? -1 : fileName.lastIndexOf('.');
            String extension = (lastDotIndex >= 0) ? fileName.substring(lastDotIndex) : "";
            String containerUrl = "https://" + azStorageName + ".blob.core.windows.net/uploadedfiles";
            String uploadedFileName = UUID.randomUUID().toString() + extension;
            azureDataFileName = containerUrl + "/" + uploadedFileName;
            String storageConnectionString = "DefaultEndpointsProtocol=https;" + "AccountName=" + azStorageName + ";AccountKey=" + azStorageKey + ";EndpointSuffix=core.windows.net";
            CloudStorageAccount storageAccount = CloudStorageAccount.parse(storageConnectionString);
            CloudBlobClient blobClient = storageAccount.createCloudBlobClient();
            CloudBlobContainer azContainer = blobClient.getContainerReference("uploadedfiles");
            azContainer.createIfNotExists(BlobContainerPublicAccessType.BLOB, null, null);
            CloudAppendBlob blob = azContainer.getAppendBlobReference(uploadedFileName);
            byte[] dataBuffer = Base64.getDecoder().decode(fileData);
            blob.uploadFromByteArray(dataBuffer,0,dataBuffer.length);

        }
        catch (Exception e){
            Log.d("DC Works", "DC Works AzureStorageHelper uploadDataFileData() -> Exception: " + e.getMessage());
            azureDataFileName = "";
        }
        return azureDataFileName;
    }

    /**
     * Uploads an existing local file to "uploadedimages" under its own file name and returns its
     * URL. It returns "" if the file is missing or the upload fails. The network work runs on a
     * new thread, which avoids Android's NetworkOnMainThreadException, and join() makes the caller
     * wait, so the call stays synchronous.
     */
    public static String uploadDataImageFile(String azStorageName, String azStorageKey, String fileLocation){
        try{
            File uploadFile = new File(fileLocation);
            if(uploadFile.exists()){
                String imageContainerUrl = "https://" + azStorageName + ".blob.core.windows.net/uploadedimages";
                String uploadedFileName = uploadFile.getName();
                String azureImageFileName = imageContainerUrl + "/" + uploadedFileName;
                // A one-element array is used because the anonymous Runnable can only capture
                // effectively final locals. The worker stores the URL in slot 0, and it stays ""
                // if the upload throws.
                String[] returnFileName = new String[]{""};

                Runnable runnable = new Runnable() {
                    @Override
                    public void run() {
                        try {
                            String storageConnectionString = "DefaultEndpointsProtocol=https;" + "AccountName=" + azStorageName + ";AccountKey=" + azStorageKey + ";EndpointSuffix=core.windows.net";
                            CloudStorageAccount storageAccount = CloudStorageAccount.parse(storageConnectionString);
                            CloudBlobClient blobClient = storageAccount.createCloudBlobClient();
                            CloudBlobContainer azContainer = blobClient.getContainerReference("uploadedimages");
                            // Because the blob name is the local file name rather than a UUID, two
                            // files with the same name map to the same blob.
                            azContainer.createIfNotExists(BlobContainerPublicAccessType.BLOB, null, null);
                            CloudAppendBlob blob = azContainer.getAppendBlobReference(uploadedFileName);
                            blob.uploadFromFile(fileLocation);
                            returnFileName[0] = azureImageFileName;
                        } catch (Exception e) {
                            // Failures inside the worker are printed rather than logged, and they
                            // do not reach the outer catch. They show up only as the empty string
                            // left in returnFileName.
                            e.printStackTrace();
                        }
                    }
                };
                Thread thread = new Thread(runnable);
                thread.start();
                // thread.join() orders the worker's write before the read on the next line, so
                // that read sees the stored URL. An InterruptedException from join goes to the
                // outer catch and yields "".
                thread.join();
                return returnFileName[0];
            }
            return "";
        }
        catch (Exception e){
            Log.d("DC Works", "DC Works AzureStorageHelper uploadDataImage() -> Exception: " + e.getMessage());
            return "";
        }
    }

    /**
     * Has the same structure and rules as uploadDataImageFile, but targets the "uploadedfiles"
     * container. The blob is again named after the local file, and "" is returned when the file is
     * missing or the upload fails.
     */
    public static String uploadDataFile(String azStorageName, String azStorageKey, String fileLocation){
        try{
            File uploadFile = new File(fileLocation);
            if(uploadFile.exists()){
                String containerUrl = "https://" + azStorageName + ".blob.core.windows.net/uploadedfiles";
                String uploadedFileName = uploadFile.getName();
                String azureFileName = containerUrl + "/" + uploadedFileName;
                String[] returnFileName = new String[]{""};

                Runnable runnable = new Runnable() {
                    @Override
                    public void run() {
                        try {
                            String storageConnectionString = "DefaultEndpointsProtocol=https;" + "AccountName=" + azStorageName + ";AccountKey=" + azStorageKey + ";EndpointSuffix=core.windows.net";
                            CloudStorageAccount storageAccount = CloudStorageAccount.parse(storageConnectionString);
                            CloudBlobClient blobClient = storageAccount.createCloudBlobClient();
                            CloudBlobContainer azContainer = blobClient.getContainerReference("uploadedfiles");
                            azContainer.createIfNotExists(BlobContainerPublicAccessType.BLOB, null, null);
                            CloudAppendBlob blob = azContainer.getAppendBlobReference(uploadedFileName);
                            blob.uploadFromFile(fileLocation);
                            // Set only after uploadFromFile returns, so a non-empty result means
                            // the upload call completed without throwing.
                            returnFileName[0] = azureFileName;
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                };
                Thread thread = new Thread(runnable);
                thread.start();
                thread.join();
                return returnFileName[0];
            }
            return "";
        }
        catch (Exception e){
            Log.d("DC Works", "DC Works AzureStorageHelper uploadDataFile() -> Exception: " + e.getMessage());
            return "";
        }
    }
    //endregion

    //region images
    public static String getImageFromAzurePath(String azureStorageName, String fullPath){
          int lastSlash = fullPath.lastIndexOf("/");
          return fullPath.substring((lastSlash + 1));
    }

    /**
     * Uses the same last-segment rule as getImageFromAzurePath, applied to video source paths.
     */
    public static String getVideoFromAzurePath(String azureStorageName, String fullPath){
        int lastSlash = fullPath.lastIndexOf("/");
        return fullPath.substring((lastSlash + 1));
    }

    /**
     * Downloads every IMAGE-type launcher field's image from the "images" container into
     * suite/images/, then records each one as a "SuiteMedia" monitor entry with its path and
     * server timestamp. If any download throws, the remaining fields are skipped, and the entries
     * built so far are returned.
     */
    public static List<AzureMonitorFile> downloadSuiteImages(Context context, String azureStorageName, String accessKey, RTConfiguration configuration){
        List<AzureMonitorFile> azureMonitorFiles = new ArrayList<AzureMonitorFile>();
        try {
            if(configuration.LauncherFields != null){
                if(configuration.LauncherFields.size() > 0){
                    // FieldType is an int, compared against the enum's numeric value.
                    List<LauncherField> launcherFields = configuration.LauncherFields.stream().filter(field -> field.FieldType == Enums.LauncherFieldType.IMAGE.getValue()).collect(Collectors.toList());
                    if(launcherFields.size() > 0){
                        for (LauncherField field: launcherFields) {
                            if(!Helper.stringIsNullOrEmpty(field.ImageSource)){
                                String imageFile = getImageFromAzurePath(azureStorageName,field.ImageSource);
                                // Only the last path segment names both the blob and the local
                                // file, so two sources ending in the same file name share one
                                // local file, and the later download replaces the earlier one.
                                File downloadedMedia = new File(context.getFilesDir() + "/suite/images/" + imageFile);
                                if(downloadedMedia.exists()){
                                    downloadedMedia.delete();
                                }
                                String storageConnectionString = "DefaultEndpointsProtocol=https;" + "AccountName=" + azureStorageName + ";AccountKey=" + accessKey + ";EndpointSuffix=core.windows.net";
                                CloudStorageAccount storageAccount = CloudStorageAccount.parse(storageConnectionString);
                                CloudBlobClient blobClient = storageAccount.createCloudBlobClient();
                                CloudBlobContainer images = blobClient.getContainerReference("images");
                                CloudBlob cloudBlob = images.getBlobReferenceFromServer(imageFile);           //Get Image from Container
                                try (FileOutputStream fileOutputStream = new FileOutputStream(downloadedMedia)) {                                                          //Download File
                                    cloudBlob.download(fileOutputStream);
                                    fileOutputStream.flush();
                                }
                                try (FileInputStream fileInputStream = new FileInputStream(downloadedMedia)) {
                                    byte[] buffer = new byte[4096];
                                    int bytesRead;
                                    StringBuilder content = new StringBuilder();
                                    while ((bytesRead = fileInputStream.read(buffer, 0, buffer.length)) > 0) {
                                        content.append(new String(buffer, 0, bytesRead, StandardCharsets.UTF_8));
                                    }
                                }
                                // The timestamp is set before the monitor entry reads
                                // lastModified() back. Reordering these two steps would record the
                                // local download time instead of the blob's time.
                                downloadedMedia.setLastModified(cloudBlob.getProperties().getLastModified().getTime());
                                AzureMonitorFile azureMonitorFile = new AzureMonitorFile();
                                azureMonitorFile.FileName = imageFile;
                                azureMonitorFile.ContainerName = "images";
                                azureMonitorFile.DeviceFilePath = downloadedMedia.getAbsolutePath();
                                azureMonitorFile.LastModified = new Date(downloadedMedia.lastModified()).toString();
                                azureMonitorFile.FileType = "SuiteMedia";
                                azureMonitorFiles.add(azureMonitorFile);
                            }
                        }
                    }
                }
            }
        }
        catch (Exception e){
            Log.d("DC Works", "DC Works AzureStorageHelper downloadSuiteImages() -> Exception: " + e.getMessage());
        }
        return azureMonitorFiles;
    }

    /**
     * Makes the same field selection as downloadSuiteImages but touches neither network nor disk.
     * Its entries carry only FileName, ContainerName and FileType, leaving DeviceFilePath and
     * LastModified at their defaults. Errors are logged under the downloadSuiteImages() label.
     */
    public static List<AzureMonitorFile> getSuiteImages(RTConfiguration configuration, String azureStorageName){
        List<AzureMonitorFile> azureMonitorFiles = new ArrayList<AzureMonitorFile>();
        try {
            if(configuration.LauncherFields != null){
                if(configuration.LauncherFields.size() > 0){
                    List<LauncherField> launcherFields = configuration.LauncherFields.stream().filter(field -> field.FieldType == Enums.LauncherFieldType.IMAGE.getValue()).collect(Collectors.toList());
                    if(launcherFields.size() > 0){
                        for (LauncherField field: launcherFields) {
                            if(!Helper.stringIsNullOrEmpty(field.ImageSource)){
                                String imageFile = getImageFromAzurePath(azureStorageName,field.ImageSource);
                                AzureMonitorFile azureMonitorFile = new AzureMonitorFile();
                                azureMonitorFile.FileName = imageFile;
                                azureMonitorFile.ContainerName = "images";
                                azureMonitorFile.FileType = "SuiteMedia";
                                azureMonitorFiles.add(azureMonitorFile);
                            }
                        }
                    }
                }
            }
        }
        catch (Exception e){
            Log.d("DC Works", "DC Works AzureStorageHelper downloadSuiteImages() -> Exception: " + e.getMessage());
        }
        return azureMonitorFiles;
    }


    /**
     * Walks each app, then its pages, then its image and video fields, downloading each field's
     * media and returning an "AppMedia" entry for each one. Null or empty app, page or field lists
     * are skipped at every level. A single failure stops the whole walk, and the entries already
     * built are returned.
     */
    public static List<AzureMonitorFile> downloadAppletsMedia(Context context,String azureStorageName, String accessKey, List<RTApp> rtApps){
        List<AzureMonitorFile> azureMonitorFiles = new ArrayList<AzureMonitorFile>();
        try {
            if(rtApps != null){
                if(rtApps.size() > 0){
                    for (RTApp app: rtApps) {
                        if(app.Pages != null){
                            if(app.Pages.size() > 0){
                                for (RTPage page: app.Pages) {
                                    if(page.Fields != null){
                                        if(page.Fields.size() > 0){
                                            // The guard above tests page.Fields, but the selection
                                            // runs over page.getAllFields(). A page whose Fields
                                            // list is null or empty is therefore skipped before
                                            // getAllFields() is consulted.
                                            List<RTField> rtFields = page.getAllFields().stream().filter(field -> field.FieldType == Enums.FieldType.IMAGE.getValue() || field.FieldType == Enums.FieldType.VIDEO.getValue()).collect(Collectors.toList());
                                            if(rtFields.size() > 0){
                                                for (RTField field: rtFields) {
                                                    if(!Helper.stringIsNullOrEmpty(field.ImageSource)){
                                                        // The filter keeps only IMAGE and VIDEO fields, so
                                                        // the else branch handles VIDEO. Video fields also
                                                        // take their path from ImageSource.
                                                        if(field.FieldType == Enums.FieldType.IMAGE.getValue()){
                                                            String imageFile = getImageFromAzurePath(azureStorageName,field.ImageSource);
                                                            File downloadedMedia = new File(context.getFilesDir() + "/suite/images/" + imageFile);
                                                            if(downloadedMedia.exists()){
                                                                downloadedMedia.delete();
                                                            }
                                                            String storageConnectionString = "DefaultEndpointsProtocol=https;" + "AccountName=" + azureStorageName + ";AccountKey=" + accessKey + ";EndpointSuffix=core.windows.net";
                                                            CloudStorageAccount storageAccount = CloudStorageAccount.parse(storageConnectionString);
                                                            CloudBlobClient blobClient = storageAccount.createCloudBlobClient();
                                                            CloudBlobContainer images = blobClient.getContainerReference("images");
                                                            CloudBlob cloudBlob = images.getBlobReferenceFromServer(imageFile);           //Get Image from Container
                                                            try (FileOutputStream fileOutputStream = new FileOutputStream(downloadedMedia)) {                                                          //Download File
                                                                cloudBlob.download(fileOutputStream);
                                                                fileOutputStream.flush();
                                                            }
                                                            try (FileInputStream fileInputStream = new FileInputStream(downloadedMedia)) {
                                                                byte[] buffer = new byte[4096];
                                                                int bytesRead;
                                                                StringBuilder content = new StringBuilder();
                                                                while ((bytesRead = fileInputStream.read(buffer, 0, buffer.length)) > 0) {
                                                                    content.append(new String(buffer, 0, bytesRead, StandardCharsets.UTF_8));
                                                                }
                                                            }
                                                            // Copies the blob's time so this image entry's
                                                            // LastModified matches the server, as
                                                            // getMonitorFiles does for the JSON files.
                                                            downloadedMedia.setLastModified(cloudBlob.getProperties().getLastModified().getTime());
                                                            AzureMonitorFile azureMonitorFile = new AzureMonitorFile();
                                                            azureMonitorFile.FileName = imageFile;
                                                            azureMonitorFile.ContainerName = "images";
                                                            azureMonitorFile.DeviceFilePath = downloadedMedia.getAbsolutePath();
                                                            azureMonitorFile.LastModified = new Date(downloadedMedia.lastModified()).toString();
                                                            azureMonitorFile.FileType = "AppMedia";
                                                            azureMonitorFiles.add(azureMonitorFile);
                                                        }
                                                        else{
                                                            String videoFile = getVideoFromAzurePath(azureStorageName,field.ImageSource);
                                                            // Videos go into suite/videos/ and are fetched from
                                                            // the "videos" container, separate from images, so
                                                            // an image and a video with the same file name do
                                                            // not collide.
                                                            File downloadedMedia = new File(context.getFilesDir() + "/suite/videos/" + videoFile);
                                                            if(downloadedMedia.exists()){
                                                                downloadedMedia.delete();
                                                            }
                                                            String storageConnectionString = "DefaultEndpointsProtocol=https;" + "AccountName=" + azureStorageName + ";AccountKey=" + accessKey + ";EndpointSuffix=core.windows.net";
                                                            CloudStorageAccount storageAccount = CloudStorageAccount.parse(storageConnectionString);
                                                            CloudBlobClient blobClient = storageAccount.createCloudBlobClient();
                                                            CloudBlobContainer videos = blobClient.getContainerReference("videos");
                                                            CloudBlob cloudBlob = videos.getBlobReferenceFromServer(videoFile);           //Get Video from Container
                                                            try (FileOutputStream fileOutputStream = new FileOutputStream(downloadedMedia)) {                                                          //Download File
                                                                cloudBlob.download(fileOutputStream);
                                                                fileOutputStream.flush();
                                                            }
                                                            try (FileInputStream fileInputStream = new FileInputStream(downloadedMedia)) {
                                                                byte[] buffer = new byte[4096];
                                                                int bytesRead;
                                                                StringBuilder content = new StringBuilder();
                                                                while ((bytesRead = fileInputStream.read(buffer, 0, buffer.length)) > 0) {
                                                                    content.append(new String(buffer, 0, bytesRead, StandardCharsets.UTF_8));
                                                                }
                                                            }
                                                            // Applies the server timestamp before the entry
                                                            // below reads it, the same order as in the image
                                                            // branch.
                                                            downloadedMedia.setLastModified(cloudBlob.getProperties().getLastModified().getTime());
                                                            AzureMonitorFile azureMonitorFile = new AzureMonitorFile();
                                                            azureMonitorFile.FileName = videoFile;
                                                            azureMonitorFile.ContainerName = "videos";
                                                            azureMonitorFile.DeviceFilePath = downloadedMedia.getAbsolutePath();
                                                            azureMonitorFile.LastModified = new Date(downloadedMedia.lastModified()).toString();
                                                            azureMonitorFile.FileType = "AppMedia";
                                                            azureMonitorFiles.add(azureMonitorFile);
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        catch (Exception e){
            Log.d("DC Works", "DC Works AzureStorageHelper downloadAppletsMedia() -> Exception: " + e.getMessage());
        }
        return azureMonitorFiles;
    }
    //endregion

    //region installation
    public static RTConfiguration downloadSuiteJsonFile(Context context, String azureStorageName, String accessKey, String suiteName){
        RTConfiguration rtConfiguration = null;
        try {
            File downloadedFile = new File(context.getFilesDir() + "/suite/" + suiteName + ".json");                       //Delete Local File
            if(downloadedFile.exists()){
                downloadedFile.delete();
            }
            String storageConnectionString = "DefaultEndpointsProtocol=https;" + "AccountName=" + azureStorageName + ";AccountKey=" + accessKey + ";EndpointSuffix=core.windows.net";
            CloudStorageAccount storageAccount = CloudStorageAccount.parse(storageConnectionString);
            CloudBlobClient blobClient = storageAccount.createCloudBlobClient();
            CloudBlobContainer appSuites = blobClient.getContainerReference("appsuites");
            CloudBlob cloudBlob = appSuites.getBlobReferenceFromServer(suiteName + ".json");                       //Get Suite File from Container
            try (FileOutputStream fileOutputStream = new FileOutputStream(downloadedFile)) {                                                          //Download File
                cloudBlob.download(fileOutputStream);
                fileOutputStream.flush();
            }
            // The file keeps the blob's last-modified time, which getMonitorFiles later reports
            // for the "SuiteJson" entry.
            downloadedFile.setLastModified(cloudBlob.getProperties().getLastModified().getTime());
            // Parsing comes last, so a malformed file stays on disk with the server timestamp,
            // while the method returns null.
            rtConfiguration = new Gson().fromJson(Helper.readFileToString(downloadedFile), RTConfiguration.class);
        }
        catch (Exception e){
            Log.d("DC Works", "DC Works AzureStorageHelper downloadSuiteJsonFile() -> Exception: " + e.getMessage());
        }
        return rtConfiguration;
    }
    //endregion

}
