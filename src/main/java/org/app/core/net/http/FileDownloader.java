/*
 * Downloads one URL into a local file using several threads, each fetching its own byte range with
 * an HTTP Range request. start() checks the URL and then hands the rest to a background thread.
 * That thread deletes any old file and creates the parent directories. It retries a plain request
 * until it has the content length, checks free space, presizes the file, splits it into blocks and
 * launches one DownloadThread per block. Each thread writes into the shared file, records its
 * progress in arrays indexed by its slot, then waits on a CyclicBarrier whose action reports
 * completion. cancel() sets a volatile flag that every loop polls. Set the listener before
 * start(), or early errors go unreported.
 */
package org.app.core.net.http;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.StatFs;
import android.text.TextUtils;

import com.brametra.sdk.api.ApiResult;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.concurrent.BrokenBarrierException;
import java.util.concurrent.CyclicBarrier;

/**
 * 文件多线程下载工具类
 * 
 */
public class FileDownloader {

	/**
	 * 下载监听器
	 * 
	 * 
	 */
	public interface DownloadListener {

		/**
		 * 下载进度
		 * 
		 * @param downloadedBytes
		 *            已下载总长度（字节）
		 * @param totalBytes
		 *            下载文件总长度（字节）
		 */
		public void onProgress(int downloadedBytes, int totalBytes);

		/**
		 * 下载完成
		 * 
		 * @param filePath
		 *            保存到本地的文件路径(绝对路径)
		 */
		public void onComplete(String filePath);

		/**
		 * 下载出错
		 * 
		 * @param reason
		 *            出错原因
		 */
		public void onError(String reason);

		/**
		 * 下载取消
		 */
		public void onCancelled();
	}

	/**
	 * 下载线程，利用线程组代表一个文件的多个下载线程
	 */
	private class DownloadThread extends Thread {

		/**
		 * Selects this thread's slot in startOffsets, downloadedBytes and blockLengths.
		 */
		private int index;

		public DownloadThread(int index) {
			this.index = index;
		}

		/**
		 * Retries downloadBlock until the block is done or cancellation is flagged, then waits at
		 * the barrier. The barrier action runs only after all threadCount threads arrive, so one
		 * block that keeps failing holds back onComplete.
		 */
		@Override
		public void run() {
			// 设置下载线程的优先级
			android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
			// 如果文件下载失败重新下载，除非下载成功或下载取消才返回，
			while (!downloadBlock() && !cancelled) {
			}
			try {
				barrier.await(); // 等待其它下载线程完成
			} catch (InterruptedException e) {
			} catch (BrokenBarrierException e) {
			}

		}

		/**
		 * Returns true when the block is complete or cancellation was seen, and false after an
		 * IOException or a short read so that run() retries. Each attempt resumes at startOffsets
		 * plus downloadedBytes, so a retry requests only the bytes still missing.
		 */
		private boolean downloadBlock() {

			RandomAccessFile threadfile = null; // 以可读写的方式打开目标文件
			URL url = null;
			try {
				url = new URL(FileDownloader.this.url);
			} catch (MalformedURLException e1) {
			}
			try {
				HttpURLConnection http = (HttpURLConnection) url.openConnection();
				// Example: 1000 bytes and 3 threads give block 333. Thread 2 starts at 666 with
				// length 334, so endPos is 999. If 100 bytes are already done, the request is
				// bytes=766-999.
				int startPos = startOffsets[index] + downloadedBytes[index]; // 开始位置
				int endPos = startOffsets[index] + blockLengths[index] - 1;// 结束位置

				http.setRequestMethod("GET");
				// The Range end is inclusive, hence the -1 on endPos.
				http.setRequestProperty("Range", "bytes=" + startPos + "-" + endPos);
				http.connect();

				// Each attempt opens its own handle on the shared path; the threads write to
				// disjoint ranges of the presized file.
				threadfile = new RandomAccessFile(path, "rw");
				threadfile.seek(startPos); // 将指针移到开始下载的位置
				InputStream fis = null;
				FileOutputStream fos = null;
				try {
					byte[] b = new byte[512];
					int readbytes;
					fis = http.getInputStream();
					do {
						readbytes = fis.read(b);
						// At end of stream, success means exactly the block length arrived. A
						// short body returns false, and the retry continues from the updated
						// offset.
						if (readbytes == -1) {
							// 处理下载成功或失败，刚开始启动文件的多个下载线程长度都是0，如果这些线程都没有下载到文件或下载出错，则重新下载
							return downloadedBytes[index] == blockLengths[index];
						}

						threadfile.write(b, 0, readbytes); // 将http接收的数据写入到本地文件中
						// The counter advances only after the write, so a retry resumes right
						// after the bytes already on disk.
						downloadedBytes[index] = downloadedBytes[index] + readbytes;

						// 取消下载
						if (cancelled) {
							// Returning true on cancel stops the retry loop, but run() still
							// reaches the barrier.
							return true;
						}

						if (listener != null) {
							// Sums every thread's counter without locking, so the total can lag
							// slightly behind the other threads.
							int totalDownloaded = 0;
							for (int i = 0; i < threadCount; i++) {
								totalDownloaded += downloadedBytes[i];
							}
							// 计算下载进度
							int p = (int) ((long) totalDownloaded * 100 / fileLength);
							// The recheck under the lock means each percentage is reported at most
							// once and in rising order across threads, and none is reported after
							// cancellation.
							if (p > lastProgress) {// 先不加锁比较，再在同步块中复核
								synchronized (FileDownloader.this) {
									if (p > lastProgress && !cancelled) {
										listener.onProgress(totalDownloaded, fileLength);
										lastProgress = p;
									}
								}
							}

						}
					} while (!cancelled);
					// 取消下载
					return true;
				} catch (IOException e) {
					e.printStackTrace();
				} finally {
					if (fis != null) {
						try {
							fis.close();
						} catch (IOException e) {
							e.printStackTrace();
						} finally {
							if (fos != null) {
								try {
									fos.close();
								} catch (IOException e) {
									e.printStackTrace();
								}
							}
						}
					}
				}
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				if (threadfile != null) {
					try {
						threadfile.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
			// Reached only after an IOException; false makes run() retry.
			return false;
		}
	}

	private String url;
	private String path; // 保存文件路径
	private int threadCount; // 下载线程数

	private DownloadListener listener;
	/**
	 * Set from the server's content length, so files larger than Integer.MAX_VALUE bytes cannot be
	 * represented.
	 */
	private int fileLength; // 文件长度
	private int[] startOffsets; // 每个线程下载文件数据的开始位置
	private int[] downloadedBytes; // 每个线程下载文件长度
	private int[] blockLengths; // 每个线程应该下载的文件长度
	/**
	 * Written only inside the FileDownloader lock in downloadBlock.
	 */
	private int lastProgress; // 上次下载进度（百分比）
	private Thread[] threads; // 下载线程组
	/**
	 * Volatile, so a flag set by cancel() on another thread is seen by the setup and download
	 * loops.
	 */
	private volatile boolean cancelled; // 是否取消下载
	private CyclicBarrier barrier; // 同步栅，等待同一个文件的所有下载线程结束

	public FileDownloader(String url, String path) {
		this(url, path, 3);
	}

	/**
	 * 创建文件下载器
	 * 
	 * @param downloadUrl
	 *            下载URL
	 * @param downloadPath
	 *            文件保存路径(绝对路径)
	 * @param threadNum
	 *            下载文件的线程数
	 * @throws IllegalArgumentException
	 *             downloadUrl和downloadPath不能为空，threadNum不能小于1
	 */
	public FileDownloader(String downloadUrl, String downloadPath, int threadNum) {
		// An empty URL or path, or fewer than one thread, is rejected before any work starts.
		if (TextUtils.isEmpty(downloadUrl)) {
			throw new IllegalArgumentException("FileDownLoader(String downloadUrl, String downloadPath, int threadNum) downloadUrl参数不能为空");
		}
		if (TextUtils.isEmpty(downloadPath)) {
			throw new IllegalArgumentException("FileDownLoader(String downloadUrl, String downloadPath, int threadNum) downloadPath参数不能为空");
		}
		if (threadNum < 1) {
			throw new IllegalArgumentException("FileDownLoader(String downloadUrl, String downloadPath, int threadNum) threadNum参数不能小于1");
		}
		this.url = downloadUrl;
		this.path = downloadPath;
		this.threadCount = threadNum;
	}

	/**
	 * 开始下载，下载过程中回调
	 * {@link DownloadListener#onProgress(int, int)}，
	 * 如果因为异常等原因导致下载出错，那么会回调
	 * {@link DownloadListener#onError(String)}，下载完成回调
	 * {@link DownloadListener#onComplete(String)}，下载取消回调{@link DownloadListener#onCancelled()}
	 */
	public void start() {

		// A malformed URL is reported synchronously on the caller's thread, and no background
		// thread is created.
		try {
			new URL(url);
		} catch (MalformedURLException e) {
			if (listener != null) {
				listener.onError("url不合法");
			}
			return;
		}

		// All further setup runs off the caller's thread, so start() returns at once.
		new Thread() {

			public void run() {

				// 设置下载线程的优先级
				android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);

				File f = new File(path);
				if (f.exists() && f.isFile()) { // 如果已存在该文件，先删除
					f.delete();
				}
				// 若指定目录或文件目录不存在，则创建目录和文件
				String dir = f.getAbsolutePath().substring(0, f.getAbsolutePath().length() - f.getName().length());
				File dirfile = new File(dir);
				dirfile.mkdirs();
				RandomAccessFile threadfile = null;
				try {
					threadfile = new RandomAccessFile(path, "rw");
				} catch (FileNotFoundException e) {
					closeFile(threadfile);
					if (listener != null) {
						listener.onError("本地磁盘创建文件失败");
					}
					return;
				}

				// 请求文件信息，直到成功获取或下载被取消

				ApiResult res = null;
				// Repeats the probe request until it succeeds or the download is cancelled.
				do {
					res = requestFileInfo(url);
				} while (!cancelled && !res.isSuccess());

				if (cancelled) {
					closeFile(threadfile);
					return;
				}

				// getContentLength returns -1 when the server sends no length, which the check
				// below rejects.
				fileLength = (Integer) res.data;
				if (fileLength <= 0) {// 获取文件长度异常
					closeFile(threadfile);
					if (listener != null) {
						listener.onError("获取文件长度异常(length<=0)");
					}
					return;
				}

				// 检查存储空间不足
				if (!hasEnoughSpace()) {
					closeFile(threadfile);
					if (listener != null) {
						listener.onError("本地存储空间不足");
					}
					return;
				}

				// 创建文件大小
				try {
					// Presizing lets each thread seek straight to its offset and write
					// independently.
					threadfile.setLength(fileLength); // 预先创建一个fileLength大小的文件
				} catch (IOException e) {
					if (listener != null) {
						listener.onError("本地磁盘创建文件失败," + e.getMessage());
					}
					return;
				} finally {
					// The finally block closes the setup handle both on success and after
					// setLength fails.
					closeFile(threadfile);
				}

				// 创建同步栅，当一个文件的所有下载线程下载结束后回调Listener.onComplete()方法
				barrier = new CyclicBarrier(threadCount, new Runnable() {
					public void run() {
						if (!cancelled && listener != null) {
							listener.onComplete(path);
						}
					}
				});
				threads = new Thread[threadCount];
				startOffsets = new int[threadCount];
				downloadedBytes = new int[threadCount];
				blockLengths = new int[threadCount];

				// 计算每个线程下载开始的位置和下载的数据长度
				int block = fileLength / threadCount;
				for (int i = 0; i < threadCount; i++) {
					startOffsets[i] = i * block;
				}

				for (int i = 0; i < threadCount - 1; i++) {
					blockLengths[i] = block;
				}
				// The last block absorbs the remainder of the integer division.
				blockLengths[threadCount - 1] = fileLength - block * (threadCount - 1);

				// 创建线程并启动
				for (int i = 0; i < threadCount; i++) {
					threads[i] = new DownloadThread(i);
					threads[i].start();
				}

			}
		}.start();

	}

	private void closeFile(RandomAccessFile file) {
		if (file != null) {
			try {
				file.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * 
	 * 取消下载
	 */
	public void cancel() {
		// onCancelled fires immediately on the caller's thread, before the workers notice the
		// flag. The barrier action then skips onComplete.
		cancelled = true;
		if (listener != null) {
			listener.onCancelled();
		}
	}

	/**
	 * 本地存储空间是否足够（不小于文件长度加10k）
	 */
	@TargetApi(18)
	private boolean hasEnoughSpace() {
		File f = new File(path);
		String dir = f.getAbsolutePath().substring(0, f.getAbsolutePath().length() - f.getName().length());
		StatFs fs = new StatFs(dir);

		long blockSize;
		long availableBlocks;
		// API 18 added long getters. Older releases use the int ones, and the product is still
		// computed in long.
		if (Build.VERSION.SDK_INT >= 18) {
			blockSize = fs.getBlockSizeLong();
			availableBlocks = fs.getAvailableBlocksLong();
		} else {
			blockSize = fs.getBlockSize();
			availableBlocks = fs.getAvailableBlocks();
		}

		long size = blockSize * availableBlocks;
		return size >= (fileLength + 1024 * 10);
	}

	/**
	 * HTTP 200 stores the content length in data, and any other status is copied into code. An
	 * IOException sets code 700. The connection is disconnected on every path.
	 */
	private ApiResult requestFileInfo(String downloadUrl) {
		ApiResult res = new ApiResult();

		URL url = null;
		try {
			url = new URL(downloadUrl);
		} catch (MalformedURLException e1) {
		}

		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) url.openConnection();
			conn.setConnectTimeout(5000);
			int code = conn.getResponseCode();
			if (code == HttpURLConnection.HTTP_OK) {
				res.data = conn.getContentLength();
			} else {
				res.code = code;
			}
		} catch (IOException e) {
			res.code = 700;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
		return res;
	}

	public void setListener(DownloadListener listener) {
		this.listener = listener;
	}

}
