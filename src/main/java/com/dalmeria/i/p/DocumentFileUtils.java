/*
 * Maps paths under primary external storage to and from Storage Access Framework content URIs, and
 * uses those URIs to read and write the Android/data and Android/obb folders. A caller asks for a
 * persisted tree grant through requestAndroidDataPermission or requestAndroidObbPermission and
 * passes the result to onActivityResult. The collect methods then walk or create a package folder
 * and record each entry in a caller-owned map keyed by absolute path. getFos reads that same map,
 * adding missing parents and files before it opens a stream. The singleton only holds a cache of
 * the two root DocumentFiles, keyed by tree URI string.
 */
package com.dalmeria.i.p;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.UriPermission;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.util.Log;

import com.dalmeria.core.utils.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.List;

public class DocumentFileUtils {
    public static final String AUTHORITY = "com.android.externalstorage.documents";
    public static final String ANDROID_DATA = "Android/data";
    /**
     * Public and non-final, so reassigning it changes every later path-to-URI and URI-to-path
     * conversion; it ends in "/" so prefix replacement leaves a relative path.
     */
    public static String root = Environment.getExternalStorageDirectory().getAbsolutePath() + "/";
    public static final Uri ROOT_URI = new Uri.Builder().scheme("content").authority(AUTHORITY)
            .appendPath("tree").appendPath("primary:").build();
    public static final String ROOT_URI_STR = ROOT_URI.toString();

    public static final Uri DATA_URI = new Uri.Builder().scheme("content").authority(AUTHORITY)
            .appendPath("tree").appendPath("primary:" + ANDROID_DATA).build();
    public static final String DATA_URI_STR = DATA_URI.toString();

    public static final Uri OBB_URI = new Uri.Builder().scheme("content").authority(AUTHORITY)
            .appendPath("tree").appendPath("primary:" + "Android/obb").build();
    public static final String OBB_URI_STR = OBB_URI.toString();
    /**
     * appendPath encodes ":" and "/", so this string ends in "data/document/primary%3A"; cutting
     * DATA_PKG_STR_LEN characters from a child document URI leaves the encoded relative path, such
     * as "Android%2Fdata%2Fcom.x".
     */
    public static final Uri DATA_PKG = new Uri.Builder().scheme("content").authority(AUTHORITY)
            .appendPath("tree").appendPath("primary:" + ANDROID_DATA).appendPath("document")
            .appendPath("primary:").build();
    public static final String DATA_PKG_STR = DATA_PKG.toString();
    public static final int DATA_PKG_STR_LEN = DATA_PKG_STR.length();
    public static final Uri OBB_PKG = new Uri.Builder().scheme("content").authority(AUTHORITY)
            .appendPath("tree").appendPath("primary:" + "Android/obb").appendPath("document")
            .appendPath("primary:").build();
    public static final String OBB_PKG_STR = OBB_PKG.toString();
    public static final int OBB_PKG_STR_LEN = OBB_PKG_STR.length();


    public static final String ANDROID_DATA_PATH = String.format("%s%s", root, ANDROID_DATA);

    /**
     * Volatile so the double-checked locking in getIns never hands out a half-built instance.
     */
    private static volatile DocumentFileUtils mIns;
    /**
     * Plain HashMap with no locking; it caches root DocumentFiles keyed by tree URI string.
     */
    public HashMap<String, DocumentFile> mDocumentFileMap = new HashMap<>();

    private static final int REQUEST_CODE_FOR_DIR = 3000;

    private DocumentFileUtils() {

    }

    public static final DocumentFileUtils getIns() {
        if (mIns == null) {
            synchronized (DocumentFileUtils.class) {
                if (mIns == null) {
                    mIns = new DocumentFileUtils();
                }
            }
        }
        return mIns;
    }


    /**
     * True only for a persisted read grant whose URI equals this one exactly; a grant on a parent
     * or child tree does not match.
     */
    public static boolean isGrant(Context context, Uri uri) {
        List<UriPermission> permissions = context.getContentResolver().getPersistedUriPermissions();
        for (UriPermission permission : permissions) {
            if (permission.isReadPermission() && permission.getUri().equals(uri)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Same check as the Uri overload, but on the URI's string form; it returns false below KitKat,
     * where persisted grants do not exist.
     */
    public static boolean isGrant(Context context, String uri) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            List<UriPermission> permissions = context.getContentResolver().getPersistedUriPermissions();
            for (UriPermission permission : permissions) {
                if (permission.isReadPermission() && permission.getUri().toString().equals(uri)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * The prefix and persistable flags let the picked tree be kept across restarts and cover its
     * descendants; the initial location is only set on Android O and later.
     */
    public static void requestSDCardDirPermission(Activity context, int requestCode, Uri uri) {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION
                | Intent.FLAG_GRANT_PREFIX_URI_PERMISSION);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, uri);
        }
        context.startActivityForResult(intent, requestCode);
    }


    /**
     * Handles only REQUEST_CODE_FOR_DIR with a non-null URI. The grant is persisted using just the
     * read/write bits the result carried, and runnable runs only after that succeeds.
     */
    public static void onActivityResult(Context context, int requestCode, Intent data, Runnable runnable) {
        Uri uri = data == null ? null : data.getData();
        if (requestCode == REQUEST_CODE_FOR_DIR && uri != null) {
            context.getContentResolver().takePersistableUriPermission(uri, data.getFlags() & (Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION));
            if (runnable != null) {
                runnable.run();
            }
        }
    }

    /**
     * Builds the tree URI for a folder below external storage and returns the URI of the
     * DocumentFile made from it, used as the picker's starting point.
     */
    private static Uri getAndroidUri(Context context, String androidPath) {
        Uri androidUri = buildSDCardUri(new File(Environment.getExternalStorageDirectory(), androidPath));
        DocumentFile d = DocumentFile.fromTreeUri(context, androidUri);
        return d.getUri();
    }


    public static void requestAndroidDataPermission(Activity context) {
        requestSDCardDirPermission(context, REQUEST_CODE_FOR_DIR, getAndroidUri(context, ANDROID_DATA));
    }

    public static void requestAndroidObbPermission(Activity context) {
        requestSDCardDirPermission(context, REQUEST_CODE_FOR_DIR, getAndroidUri(context, "Android/obb"));
    }

    /**
     * content://com.android.externalstorage.documents/tree/primary%3AAndroid%2Fdata to /storage/emulated/0/Android/data
     */

    public static String changeUriToPath(Uri uri) {
        // Swaps the encoded tree prefix for root and then decodes, so "%2F" in the rest becomes
        // "/".
        return URLDecoder.decode(uri.toString().replace(ROOT_URI_STR, root));
    }

    public static String getName(Uri uri) {
        // Decoding first turns encoded slashes into real ones, so the last segment is the file
        // name; for ".../tree/primary%3AAndroid%2Fdata" it returns "data".
        String path = URLDecoder.decode(uri.toString());
        int index = path.lastIndexOf("/");
        return path.substring(index + 1);
    }

    public static Uri buildTreeSDCardUri(String fileAbsolutePath) {
        return buildSDCardUri("tree", fileAbsolutePath);
    }

    public static Uri buildDocumentSDCardUri(String fileAbsolutePath) {
        return buildSDCardUri("document", fileAbsolutePath);
    }

    public static Uri buildSDCardUri(String treeOrDocument, String fileAbsolutePath) {
        // Removes root wherever it appears and then drops one leading slash;
        // "/storage/emulated/0/Android/obb" with root "/storage/emulated/0/" becomes
        // "Android/obb", giving ".../tree/primary%3AAndroid%2Fobb".
        String newPath = fileAbsolutePath.replace(root, "");
        if (newPath.startsWith("/")) {
            newPath = newPath.substring(1);
        }
        return new Uri.Builder().scheme("content").authority(AUTHORITY)
                .appendPath(treeOrDocument).appendPath(String.format("primary:%s", newPath)).build();
    }

    /**
     * 构造一个文件的tree URI（未到达Document标签）
     */
    public static Uri buildSDCardUri(String fileAbsolutePath) {
        String newPath = fileAbsolutePath.replace(root, "");
        if (newPath.startsWith("/")) {
            newPath = newPath.substring(1);
        }
        return new Uri.Builder().scheme("content").authority(AUTHORITY)
                .appendPath("tree").appendPath(String.format("primary:%s", newPath)).build();
    }

    public static Uri buildSDCardUri(File file) {
        return buildSDCardUri(file.getAbsolutePath());
    }


    /**
     * Lookup in the root cache; null means no entry has been stored for that key.
     */
    public DocumentFile getDocumentFile(String path) {
        return mDocumentFileMap.get(path);
    }

    public void putDocumentFile(String path, DocumentFile documentFile) {
        mDocumentFileMap.put(path, documentFile);
    }


    /**
     * Builds the Android/data root once from the application context and caches it, so later calls
     * skip creating it again.
     */
    public DocumentFile getAndroidData(Context context) {
        DocumentFile rootDocument = getIns().getDocumentFile(DATA_URI_STR);
        if (rootDocument == null) {
            rootDocument = DocumentFile.fromTreeUri(context.getApplicationContext(), DATA_URI);
            putDocumentFile(DATA_URI_STR, rootDocument);
        }
        return rootDocument;
    }


    public DocumentFile getAndroidObb(Context context) {
        DocumentFile rootDocument = getIns().getDocumentFile(OBB_URI_STR);
        if (rootDocument == null) {
            rootDocument = DocumentFile.fromTreeUri(context.getApplicationContext(), OBB_URI);
            putDocumentFile(OBB_URI_STR, rootDocument);
        }
        return rootDocument;
    }

    /**
     * Returns the package folder under Android/obb and creates it when it is missing or reports
     * that it does not exist; this variant bypasses the cache.
     */
    public static DocumentFile getAndroidObb(Context context, String packageName) {
        DocumentFile rootDocument = DocumentFile.fromTreeUri(context, OBB_URI);
        DocumentFile currentDocument = rootDocument.findFile(packageName);
        if (currentDocument == null || !currentDocument.exists()) {
            currentDocument = rootDocument.createDirectory(packageName);
        }
        return currentDocument;
    }

    public static DocumentFile getAndroidData(Context context, String packageName) {
        DocumentFile rootDocument = DocumentFile.fromTreeUri(context, DATA_URI);
        DocumentFile currentDocument = rootDocument.findFile(packageName);
        if (currentDocument == null || !currentDocument.exists()) {
            currentDocument = rootDocument.createDirectory(packageName);
        }
        return currentDocument;
    }


    public static ParcelFileDescriptor openFileDescriptor(Context context, DocumentFile documentFile) throws Exception {
        // Mode "rwt" opens for read and write and truncates existing content.
        return context.getContentResolver().openFileDescriptor(documentFile.getUri(), "rwt");
    }


    public static FileOutputStream openOutputStream(Context context, DocumentFile documentFile) throws Exception {
        return openOutputStream(context, documentFile, false);
    }

    /**
     * "rw" keeps existing bytes for appending, while "rwt" truncates; the AutoCloseOutputStream
     * closes the descriptor when the stream is closed.
     */
    public static FileOutputStream openOutputStream(Context context, DocumentFile documentFile, boolean append) throws Exception {
        ParcelFileDescriptor descriptor = context.getApplicationContext().getContentResolver().openFileDescriptor(documentFile.getUri(), append ? "rw" : "rwt");
        return new ParcelFileDescriptor.AutoCloseOutputStream(descriptor);
    }

    public static boolean isExists(DocumentFile file,boolean isObb) {
        // Expects a document URI under the Android/data or Android/obb tree; the prefix length is
        // cut before decoding, so ".../document/primary%3AAndroid%2Fdata%2Fcom.x" checks external
        // storage + "Android/data/com.x" with java.io.File.
        String uriStr = file.getUri().toString().substring(isObb?OBB_PKG_STR_LEN:DATA_PKG_STR_LEN);
        String path = URLDecoder.decode(uriStr);
        File absolFile = new File(Environment.getExternalStorageDirectory(), path);
        return absolFile.exists();
    }

    public static String getAbsolutePath(DocumentFile file,boolean isObb) {
        String uriStr = file.getUri().toString().substring(isObb?OBB_PKG_STR_LEN:DATA_PKG_STR_LEN);
        String path = URLDecoder.decode(uriStr);
        File absolFile = new File(Environment.getExternalStorageDirectory(), path);
        return absolFile.getAbsolutePath();
    }
    /**
     * Returns the decoded path relative to external storage, such as "Android/obb/com.x", with no
     * leading slash.
     */
    public static String getRelativePath(DocumentFile file,boolean isObb) {
        String uriStr = file.getUri().toString().substring(isObb?OBB_PKG_STR_LEN:DATA_PKG_STR_LEN);
        return URLDecoder.decode(uriStr);
    }

    public static DocumentFileBean checkGetAndCreate(HashMap<String, DocumentFileBean> map,File file,boolean isDir){
        String path = file.getAbsolutePath();
        DocumentFileBean bean = map.get(path);
        String name = file.getName();
        if (bean==null){
            DocumentFileBean parentBean = checkGetAndCreate(map,file.getParentFile(),true);
             DocumentFile currentDocument = isDir?parentBean.documentFile.createDirectory(name):
                     parentBean.documentFile.createFile("*/*",name);
             bean = new DocumentFileBean(false,isDir,currentDocument,name,path);
            map.put(path,bean);
        }
        return bean;
    }
    public static FileOutputStream getFos(Context context,HashMap<String, DocumentFileBean> map,String dstPath,boolean isAndroidR,boolean isDir) throws Exception{
        return getFos(context,map,dstPath,isAndroidR,isDir,false);
    }
    /**
     * With isAndroidR the file is reached through the DocumentFile tree, and its bean is marked
     * isCopy; otherwise parent directories are made on disk and a plain stream is opened.
     */
    public static FileOutputStream getFos(Context context,HashMap<String, DocumentFileBean> map,String dstPath,boolean isAndroidR,boolean isDir,boolean append) throws Exception{
        File dstFile = new File(dstPath);
        FileOutputStream fos;
        if (isAndroidR){
            String path = dstFile.getAbsolutePath();
            DocumentFileBean bean = map.get(path);
            if (bean==null){
                bean = DocumentFileUtils.checkGetAndCreate(map,dstFile,isDir);
            }
            bean.isCopy=true;
            fos = DocumentFileUtils.openOutputStream(context,bean.documentFile,append);
        }else{
            dstFile.getParentFile().mkdirs();
            fos =  new FileOutputStream(dstFile);
        }
        return fos;
    }

    public static DocumentFile checkAndCollectAndroidRF(Context context,HashMap<String, DocumentFileBean> createHashMap,
                                                        boolean isObb,String packageStr){
        return checkAndCollectAndroidRF(context, createHashMap,isObb, packageStr, null);
    }

    /**
     * When the package folder exists, the whole subtree is recorded except excludedPath. When it
     * does not exist, the folder is created and only that folder is recorded, with an absolute
     * path derived from its URI.
     */
    public static DocumentFile checkAndCollectAndroidRF(Context context,HashMap<String, DocumentFileBean> createHashMap,
                                                        boolean isObb,String packageStr,String excludedPath){
        DocumentFile parentFile ;
        if (isObb){
             parentFile = getIns().getAndroidObb(context) ;
        }else{
             parentFile = getIns().getAndroidData(context) ;
        }
        DocumentFile pkgDocument = parentFile.findFile(packageStr);
        if (pkgDocument != null && pkgDocument.exists()) {
            // 存在包名文件夹，收集下面的所有文件下来
            collectAndroidF(createHashMap,pkgDocument,excludedPath);
        } else {
            pkgDocument = parentFile.createDirectory(packageStr);
            String path = DocumentFileUtils.getAbsolutePath(pkgDocument,isObb);
            DocumentFileBean bean = new DocumentFileBean(false,true,pkgDocument,packageStr,path);
            createHashMap.put(bean.path,bean);
        }
        return pkgDocument;
    }

    public static void collectAndroidF(HashMap<String, DocumentFileBean> createHashMap,DocumentFile parentDocument,String excludedPath){
        // The Android/data prefix is tried first; any other URI is assumed to start with the
        // Android/obb prefix.
        String tmp = parentDocument.getUri().toString();
        if (tmp.startsWith(DATA_PKG_STR)) {
            tmp = tmp.substring(DATA_PKG_STR.length() );
        } else {
            tmp = tmp.substring(OBB_PKG_STR.length() );
        }
        String path = URLDecoder.decode(tmp);
        File absolFile = new File(Environment.getExternalStorageDirectory(), path);
        String name = absolFile.getName();
        // The subtree whose decoded relative path equals excludedPath, e.g. "Android/data/pkg/cache",
        // is neither recorded nor walked.
        if (path.equals(excludedPath)){
            return;
        }
        // Directory status comes from the DocumentFile, since on Android 11+ java.io.File cannot
        // see other apps' data.
        DocumentFileBean bean = new DocumentFileBean(true,parentDocument.isDirectory(),parentDocument,name,absolFile.getAbsolutePath());
        createHashMap.put(absolFile.getAbsolutePath(),bean);
        // Recursion is depth-first, and every entry is keyed by absolute path, so a repeated path
        // overwrites its earlier bean.
        if (bean.isDir) {
            DocumentFile[] documentFiles = parentDocument.listFiles();
            for (DocumentFile subDocument : documentFiles) {
                collectAndroidF(createHashMap,subDocument,excludedPath);
            }
        }
    }


    /**
     * Uses a grant on the package folder itself rather than on Android/data or Android/obb. When
     * the folder does not exist, nothing is recorded and the missing DocumentFile is still
     * returned, so callers must check exists.
     */
    public static DocumentFile checkAndCollectAndroidTF(Context context,HashMap<String, DocumentFileBean> createHashMap,
                                                        boolean isObb, String packageStr){

        Uri uri = getDocumentUri(packageStr,isObb);

        context.getApplicationContext().getObbDir();

        DocumentFile pkgDocument = new TreeDocumentFile(null,context, uri);
        if (pkgDocument.exists()){
            collectAndroidTFParent(createHashMap,pkgDocument,isObb,packageStr);
        }else{
            Log.i("CopyObbHelper","pkgDoc.exists()" + pkgDocument.exists() + uri.toString() );
        }
        return pkgDocument;
    }


    /**
     * Records only the package folder, under the package name, and does not list its children. For
     * a URI ending "document/primary%3AAndroid%2Fdata%2Fcom.x", cutting the prefix and decoding
     * gives "Android/data/com.x", resolved against external storage.
     */
    private static void collectAndroidTFParent(HashMap<String, DocumentFileBean> createHashMap,DocumentFile parentDocument,boolean isObb,String packageStr){


        String pkgDocumentStr = getDocumentPrefixUri(packageStr,isObb).toString();

        String tmp = parentDocument.getUri().toString();

        String path = URLDecoder.decode(tmp.substring(pkgDocumentStr.length()));

        File absolFile = new File(Environment.getExternalStorageDirectory(), path);
        Logger.i("collectAndroidTFParent",absolFile.isDirectory(),parentDocument.isDirectory());

        DocumentFileBean bean = new DocumentFileBean(true,parentDocument.isDirectory(),parentDocument,packageStr,absolFile.getAbsolutePath());
        createHashMap.put(bean.path,bean);
    }

    /**
     * The package path is decoded before appendPath re-encodes it. Tree and document segments both
     * name "primary:Android/data/<package>" or the obb equivalent, giving the document URI of the
     * package folder's root.
     */
    public static Uri getDocumentUri(String packageName,boolean isObb){
        String android = isObb?"Android/obb/":"Android/data/";
        String packageStr = android+packageName;
        Uri uri = new Uri.Builder().scheme("content").authority(AUTHORITY)
                .appendPath("tree").appendPath(String.format("primary:%s", URLDecoder.decode(packageStr))).
                        appendPath("document").appendPath(String.format("primary:%s", URLDecoder.decode(packageStr))).build();
        return uri;
    }
    /**
     * Same tree, with an empty document path after "primary:"; its string length is the prefix to
     * cut from a document URI under that tree to get its relative path.
     */
    public static Uri getDocumentPrefixUri(String packageName,boolean isObb){
        String android = isObb?"Android/obb/":"Android/data/";
        String packageStr = android+packageName;
        Uri uri = new Uri.Builder().scheme("content").authority(AUTHORITY)
                .appendPath("tree").appendPath(String.format("primary:%s", URLDecoder.decode(packageStr))).
                        appendPath("document").appendPath(String.format("primary:%s", "")).build();
        return uri;
    }




}
