/*
 * Downloads a batch of images into a temp subfolder of the app image folder. Only if every
 * download succeeds does it replace the plain files in the image folder with them. downloadAll
 * works through the url list in order and stops at the first failure, clearing the temp folder.
 * For each image, openConnection sends a GET, and handleResponse checks the status. handleResponse
 * then writes the body through copyStream and accepts the file only if its size is in range and
 * matches the reported length. The url and name arrays are read in step by index.
 */
package com.brametra.mobile.common.download;

import com.brametra.mobile.AppRuntime;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;

import org.app.base.log.LogManager;

public class PictureDownloader {

    /**
     * Both folders are fixed from AppRuntime.imageDir when the instance is built; tempDir lies
     * inside baseDir.
     */
    private final String baseDir = AppRuntime.imageDir; // 根文件夹
    private final String tempDir = AppRuntime.imageDir + "/temp"; // 临时文件夹

    /**
     * Accepted total size in bytes is 1024 to 1,024,000 inclusive; anything outside counts as a
     * failed download.
     */
    private final int minFileSize = 1024;
    private final int maxFileSize = 1024 * 1000;
    private final int bufferSize = 1024;

    private String[] urls; // 需要下载的图片名称
    private String baseUrl; // 基础地址
    private String[] fileNames; // 保存名称
    private int fileCount; // 数量

    /**
     * 创建下载任务
     *
     * @param baseUrl   图片前缀
     * @param urls      网络图片名称
     * @param fileNames 本地图片名称
     */
    public PictureDownloader(String baseUrl, String[] urls, String[] fileNames) {
        // urls and fileNames are paired by index, and fileCount comes from urls alone, so
        // fileNames must be at least as long; a null urls array throws here.
        this.baseUrl = baseUrl;
        this.urls = urls;
        this.fileNames = fileNames;
        fileCount = urls.length;
    }

    /**
     * 开始执行下载任务
     *
     * @return true: 任务成功;false:任务失败
     */
    public boolean downloadAll() {

        // 如果文件夹不存在则创建，如果存在则删除文件夹下的文件
        ensureFolderExists(tempDir);

        // 任务成功标志
        boolean isSucceed = true;

        // 下载图片
        for (int i = 0; i < fileCount && isSucceed; i++) {

            String path = urls[i];
            if (!urls[i].startsWith("http://") && !urls[i].startsWith("https://")) {
                path = baseUrl + urls[i];
            }

            // downloadFile does not throw; it returns false on an exception, a bad status or a
            // failed size check.
            isSucceed = downloadFile(path, fileNames[i]);

            LogManager.debug("PictureDownloader", "start() 开始下载图片=" + path);

            // 下载失败,退出所有下载任务
            if (!isSucceed) {
                // 删除该文件夹下的所有文件
                deleteFiles(tempDir);

                LogManager
                        .error("PictureDownloader", "start() 下载图片图片失败url="
                                + path +", 退出下载任务");
                break;
            }
        }

        // 如果任务完成没有异常,删除基本目录下的所有文件,并移动任务成功的文件到baseDir目录下
        if (isSucceed) {
            // Runs only after all downloads succeeded. deleteFiles and moveFiles handle plain
            // files only, so subfolders stay untouched.
            deleteFiles(baseDir);
            moveFiles(tempDir, baseDir);
        }

        // With an empty urls array the loop never runs, so the result is true and baseDir's plain
        // files are deleted with nothing moved in; false means baseDir was left as it was.
        return isSucceed;
    }

    /**
     * 根据引擎从网络上下载图片
     *
     * @param uri      地址
     * @param fileName 保存图片的名称
     * @return true:下载成功 false:下载失败
     */
    private boolean downloadFile(String uri, String fileName) {

        // 下载的结果
        boolean r = false;
        LogManager.debug("PictureDownloader", "downloadFile() uri=" + uri
                + ", fileName=" + fileName);
        // A null or empty address sends no request and returns false.
        if (uri != null && !uri.equals("")) {

            // Every exception from connecting or writing is logged and turned into false, so one
            // bad image ends the batch without throwing to the caller.
            try {
                // 创建连接
                HttpURLConnection hc = openConnection(uri, 0);

                // 处理请求内容
                r = handleResponse(hc, fileName, 0);
            } catch (FileNotFoundException e) {
                LogManager.errorWithException("PictureDownloader", e);
            } catch (IOException e) {
                LogManager.errorWithException("PictureDownloader", e);
            } catch (Exception e) {
                LogManager.errorWithException("PictureDownloader", e);
            }
        } else {

            // 输入的地址为空
            LogManager.error("PictureDownloader", "downloadFile() 输入的地址为空uri="
                    + uri);
        }

        // 返回下载的结果
        return r;
    }

    /**
     * 创建网络链接
     */
    private HttpURLConnection openConnection(String uri, int mark)
            throws IOException {

        // 创建连接连接
        URL url = new URL(uri);

        // 输出地址,用于处理问题
        LogManager
                .debug("PictureDownloader", "create_connection() 下载图片url=" + uri);

        // 连接网络
        HttpURLConnection hc = (HttpURLConnection) url.openConnection();

        // 请求前的配置
        hc.setAllowUserInteraction(true);

        // 连接配置
        hc.setDoInput(true);

        // 设置连接时间,5秒
        hc.setConnectTimeout(5 * 1000);

        // 设置请求头
        hc.setRequestMethod("GET");
        hc.setRequestProperty("accept", "*/*");
        hc.setRequestProperty("Accept-Language", "zh-CN");
        hc.setRequestProperty("X-Online-Host", "www.sample-co.example");
        hc.setRequestProperty("User-Agent", "sample-co");
        hc.setRequestProperty("Proxy-Connection", "keep-alive");
        // With mark 0 the Range header asks for the whole body from byte 0; a server that honours
        // it may answer 206, which handleResponse also accepts.
        hc.setRequestProperty("RANGE", "bytes=" + mark + "-");

        // 连接到服务器
        hc.connect();
        // The connection is already open when returned; handleResponse reads or disconnects it.
        return hc;
    }

    /**
     * 处理网络请求
     */
    private boolean handleResponse(HttpURLConnection hc, String fileName, int mark)
            throws IOException {
        // 下载的结果
        boolean r = false;

        // 服务器返回的内容
        int code = hc.getResponseCode();
        // 请求失败
        if (code != HttpURLConnection.HTTP_OK &&
                code != HttpURLConnection.HTTP_PARTIAL) {

            // Any status other than 200 or 206 fails this image.
            LogManager.error("PictureDownloader",
                    "handle_connection() 请求图片异常，code=" + hc.getResponseCode());

            hc.disconnect();
            return r;
        }
        // 请求成功获得输入流
        InputStream is = hc.getInputStream();

        // 已下载资源的总长度
        int count = hc.getContentLength();
        // Expected final size is the reported body length plus the offset already on disk.
        // Example: length 50,000 with mark 0 gives 50,000, which is inside the range. An unknown
        // length (-1) gives -1 and fails the size check.
        int sumLength = count + mark;

        // 下载的图片存在本地文件
        File f = new File(tempDir);

        // 如果文件夹不存在则创建一个
        if (!f.exists()) {
            // The temp folder is created here as well, so this step does not depend on downloadAll
            // having made it.
            f.mkdirs();
        }
        // 保存成本套文件
        f = new File(tempDir, fileName);

        // 如果该文件存在删除
        if (f.exists()) {
            // Any earlier file with the same name is removed, so writing starts from an empty
            // file.
            f.delete();
        }

        // 重新创建文件
        f.createNewFile();

        // 本地文件输出流
        RandomAccessFile raf = new RandomAccessFile(tempDir + "/" + fileName,
                "rw");

        // 定义文件指针,跳转到指定的byte处
        raf.seek(mark);

        // 文件的大小在图片区间，将下载到本磁盘上
        if (sumLength >= minFileSize && sumLength <= maxFileSize) {

            // 开始的下载
            copyStream(is, raf);

            // copyStream has closed both streams by now. The result is true only when the bytes on
            // disk equal sumLength. Example: sumLength 50,000 with 48,000 bytes written gives
            // false.
            r = f.length() == sumLength;
        } else {

            // 文件大小超出区间,不是图片,或者下载异常
            raf.close();
            // The empty file stays in the temp folder; downloadAll clears it after this false
            // result.
            is.close();
            hc.disconnect();
        }

        return r;
    }

    /**
     * 将流写入
     */
    private void copyStream(InputStream is, RandomAccessFile raf) {
        try {
            // 分配缓存
            byte[] buffer = new byte[bufferSize];

            // 循环读取保存在缓存中,利用文件指针的跳转
            int len;
            // read returns -1 at end of stream. Each chunk of up to bufferSize (1024) bytes is
            // written at the file pointer, which starts at mark and advances with each write.
            while ((len = is.read(buffer)) > -1) {

                // 写入本地文件
                raf.write(buffer, 0, len);

            }

        } catch (FileNotFoundException e) {
            // Copy errors are logged and not rethrown, so the caller learns of a short copy only
            // through the length check.
            e.printStackTrace();
            LogManager.errorWithException("PictureDownloader", e);
        } catch (IOException e) {
            e.printStackTrace();
            LogManager.errorWithException("PictureDownloader", e);
        } finally {
            try {
                // Both streams are closed here on every path through the copy.
                raf.close();
                is.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 判断该文件下是否文件,如果有文件即删除
     *
     * @param dir 需要判断的文件夹
     * @return true:处理成功，本地已经准备好正常的文件夹了
     *  false: 处理失败，地址为空或创建文件夹失败
     */
    private boolean ensureFolderExists(String dir) {

        // 返回结果
        boolean r = true;

        // Returns false only for a null or empty dir or when mkdirs fails; an existing folder is
        // emptied of plain files and reported as ready.
        if (dir != null && !dir.equals("")) {

            File f = new File(dir);

            // 如果没有该文件，则创建文件夹
            if (!f.exists()) {
                boolean isSucceed = f.mkdirs();

                // 创建文件夹失败
                if (!(isSucceed)) {
                    r = false;
                }
            } else {
                // 删除所有文件
                deleteFiles(dir);
            }

        } else {
            LogManager.error("PictureDownloader",
                    "isFolderExists() 判断文件是否存在，输入的文件夹地址为空");
            r = false;
        }
        return r;
    }

    /**
     * 删除该文件夹下的所有文件
     *
     * @param dir
     */
    private void deleteFiles(String dir) {
        if (dir != null && !dir.equals("")) {

            File f = new File(dir);

            if (!f.exists()) {
                LogManager.error("PictureDownloader", "deleteFiles() 输入的文件夹dir="
                        + dir + "不存在！");
            } else {

                File[] files = f.listFiles();
                // A folder that cannot be listed, or has no entries, needs no work.
                if (files == null || files.length == 0) {
                    return;
                }

                for (File file : files) {
                    // 删除文件
                    if (file.isFile()) {
                        try {
                            file.delete();
                            LogManager.debug("PictureDownloader",
                                    "deleteFiles() 删除=" + file.getPath());
                        } catch (Exception e) {
                            e.printStackTrace();
                            LogManager.errorWithException("PictureDownloader", e);
                        }

                    }

                }
            }

        } else {
            LogManager.error("PictureDownloader",
                    "deleteFiles() 输入的文件夹地址为空dir=" + dir);
        }

    }

    /**
     * 从一个文件夹往另外一个文件夹移动图片
     *
     * @param oldDir 旧文件目录
     * @param newDir 新文件目录
     */
    public void moveFiles(String oldDir, String newDir) {
        // A null or empty path on either side makes this a no-op.
        if (oldDir == null || oldDir.equals("") || newDir == null
                || newDir.equals("")) {
            return;
        }
        // 移动文件数量
        int moveFileCount = 0;

        File originFile = new File(oldDir);
        File targetFile = null;

        // Creating a missing source folder just gives an empty listing, so nothing is moved.
        if (!originFile.exists()) {
            originFile.mkdirs();
        }

        targetFile = new File(newDir);
        if (!targetFile.exists()) {
            targetFile.mkdirs();
        }

        // 查找出需要移动的图片数量
        File[] files = originFile.listFiles();
        if (files != null) {
            for (File f : files) {
                // 移动文件
                if (f.isFile()) {
                    // tempDir lies inside baseDir, so source and target share one file system for
                    // renameTo.
                    f.renameTo(new File(newDir + "/" + f.getName()));
                    moveFileCount++;
                }

            }
        }

        LogManager.debug("PictureDownloader", "moveFiles() 移动了 " + moveFileCount
                + " 个文件");
    }

}
