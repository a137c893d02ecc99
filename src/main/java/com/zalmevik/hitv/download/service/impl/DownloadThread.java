/*
 * Downloads one byte range of a task's file over HTTP and writes it at the matching offset of the
 * local save file, with one thread per range. run calls download, which wraps
 * doDownloadTheFileProcess. That method refreshes the URL token, sends a ranged GET through a
 * pooled Apache client, and copies the body into a RandomAccessFile while a helper thread saves
 * progress to the database. Before each risky step it sets exceptionType, so download's finally
 * block can tell whether to retry a network or IO failure up to three times on the same thread, or
 * to fail the task at once on an HTTP status error. When the lengths of all parts of the task add
 * up to the app size, downloadFinishProcess marks the task finished a single time, updates the
 * database and broadcasts an intent. downloadThreadProcess does the same job with
 * HttpURLConnection and saves progress inside its own read loop.
 */
package com.zalmevik.hitv.download.service.impl;

import android.content.Intent;

import com.zalmevik.hitv.download.bean.DownloadContext;
import com.zalmevik.hitv.download.bean.DownloadTask;
import com.zalmevik.hitv.download.bean.Part;
import com.zalmevik.hitv.download.bean.state.Finished;
import com.zalmevik.hitv.download.bean.state.Pause;
import com.zalmevik.hitv.download.service.DownloadService;
import com.zalmevik.hitv.environment.EnvironmentService;
import com.zalmevik.hitv.http.HttpClientPool;
import com.zalmevik.hitv.logging.HiLog;
import com.zalmevik.hitv.util.CalculateDate;
import com.zalmevik.hitv.util.CommonTools;
import com.zalmevik.hitv.util.HiCommonServiceUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Map.Entry;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicHeader;

/**
 * Handles a single Part. The reader and its progress monitor thread share the volatile counters
 * and flags below, and the Part and DownloadTask objects are also read by the threads for the
 * task's other parts.
 */
public class DownloadThread extends Thread {

    /**
     * Replaced at the start of each attempt by getUrlWithNewToken, so a retry sends the refreshed
     * token.
     */
    private URL url; // 根据URL地址 访问URL属性
    /**
     * Opened on first use and closed by closeStream; doDownloadTheFileProcess opens it again when
     * its descriptor is no longer valid.
     */
    private RandomAccessFile raf;// 分段下载使用的变量 分段下载就是下载文件的一部分
    /**
     * begin and length fix the byte range in the file; currentLength grows as bytes are written
     * and is the resume point for later attempts.
     */
    private Part part;
    /**
     * Only downloadThreadProcess assigns this; on the HttpClient path it stays null and
     * closeStream skips it.
     */
    private HttpURLConnection urlConnection; // httpUrlConnection 变量

    /**
     * Bytes read in the current attempt only. It is volatile because the monitor thread reads it
     * while the reader adds to it.
     */
    volatile long downloadCount = 0;
    volatile long initDownloadCount = 0;//down开始前已经下载了多少

    private DownloadTask resource;
    private DownloadService downloadService;

    private InputStream is;
    private static final String TAG = "DownloadThread";
    /**
     * It keeps its last value when an exception escapes, so it names the stage that failed. The
     * value 8 has no case in download's switch, so a normal finish triggers neither a retry nor a
     * failure.
     */
    private int exceptionType = 8; // 由于exception类型太多，用来区分exception大类别
    // 0:在内存中写入数据出现异常
    // 1:conn.connect()或is.read()下载的时候出现异常
    // 2:网络正常初始化RandomAccessFile时出现IO异常
    // 3:网络正常情况下 初始化分段下载所需变量时出现异常
    // 4:网络正常情况下 在is.read()之后出现异常(暂时没发现有出现异常的地方)
    // 5:网络正常情况下 在在raf.write之后
    // 6：网络正常情况下 在part.setCurrentLength(part.getCurrentLength() + area)出现异常
    // 7:网络正常，下载完成，在关闭流的时候出异常
    // 8:未关闭流，downloadThread.run()中下载线程执行完毕，未出异常
    // 11:网络通，响应码为404，fileNotFound
    // 12:网络通，响应码为401，authenticationFail
    // 13:网络通，响应码为416，fileOverSize
    // 14:网络通，响应码为500，serviceInternalError
    // 15:网络通，响应码为503，serviceTemporailynouse
    // 16:网络通，响应码为其他响应码httpResponseOtherError

    int networkErrorRetryNum = 0;
    /**
     * Only downloadThreadProcess sets this to true; download clears it when an attempt throws.
     */
    boolean isFinish = false;

    /**
     * Bytes read since the current attempt began. Only the monitor uses it, to compare against its
     * last write point.
     */
    volatile int downloadSizeUnit = 0;
    /**
     * Set for each attempt from the app size.
     */
    int downloadSaveUnitSize = 0; // 每次写入数据库的数据增量
    /**
     * The monitor loops while this is true. Every way out of the read loop clears it so the
     * monitor stops and makes its final write.
     */
    volatile boolean isDownloading = false;
    /**
     * The monitor captures this value when it starts. After the increment for a new attempt, an
     * older monitor leaves its loop and also skips its final write.
     */
    private volatile int monitorGeneration = 0; // 每次下载尝试递增，旧的进度监测线程据此退出

    /**
     * Kept as fields so closeStream, even when called from download's catch block, can abort the
     * request and drain the entity.
     */
    HttpGet request = null;
    HttpEntity entity = null;
    
    /**
     * If the task's download URL is malformed the constructor throws and no thread object is made.
     */
    public DownloadThread(DownloadService downloadService, DownloadTask resource, Part part) throws MalformedURLException {
        this.url = new URL(resource.getAppDownloadUrl());
        this.raf = null;
        this.part = part;
        // This is the part's length before the current attempt: a retry adds the failed attempt's
        // bytes to it. Stored progress is this value plus the bytes read in the current attempt.
        this.initDownloadCount = part.getCurrentLength();
        this.resource = resource;
        this.downloadService = downloadService;
    }

    /**
     * The request is aborted before the entity is consumed, and both fields are set to null so a
     * second call does not touch them again. The stream and file are closed but not set to null,
     * which is why doDownloadTheFileProcess checks the file descriptor before it reuses raf. If
     * one close throws, the steps after it are skipped and the exception goes to the caller.
     */
    private void closeStream(InputStream is, HttpURLConnection conn, RandomAccessFile raf) throws Exception {
    	if(request != null) {
    		request.abort();
    		request = null;
		}
    	if(entity != null) {
    		entity.consumeContent();
    		entity = null;
    	}
        if (conn != null) {
            conn.disconnect();
        }
        if (is != null) {
            is.close();
        }
        if (raf != null) {
            raf.close();
        }
    }

    /**
     * Runs one attempt. On an exception it logs, closes everything and leaves exceptionType as it
     * was. The finally block then saves progress and decides from exceptionType whether to retry,
     * fail the task or do nothing.
     */
    private void download() {
        try {
            doDownloadTheFileProcess();
        } catch (Exception e) {
            // Clearing isDownloading ends the failed attempt's monitor loop.
            isFinish = false;
            isDownloading = false;
            print(("Thread:" + part.getPartName()
                    + "ExceptionType:" + exceptionType
                    + " " + e.toString()
                    + "downloadState:" + resource.getState().toString()));
            // A failure while closing is only logged, so the finally block still runs.
            try {
                closeStream(is, urlConnection, raf); // 关闭流
            } catch (Exception e1) {
                e1.printStackTrace();
                print("error in close stream");
            }
            e.printStackTrace();
        } finally {
            
            // Progress is saved only while the save file is at least as long as the sum of all
            // parts' currentLength, so the stored size never claims bytes the file lacks.
            if (isSuitableWriteDatabase()) {
                downloadService.updateDownloadingThreadSize(part.getTaskId(), part.getBegin(), initDownloadCount + downloadCount);
            }
            
            // A paused task gets neither a retry nor a failure status, whatever exceptionType
            // holds.
            if (resource.getState() instanceof Pause) {
                // supend no need retry
                print("target status changed and pause download process!!!!!!!!!!!!!!!!"); 
            } else {
                // Any value without a case, such as 8 after a normal finish, falls through the
                // switch with no action.
                switch (exceptionType) {
                    case 0:// 0:在内存中写入数据出现异常
                    case 1:// case 1:conn.connect()或is.read()下载的时候出现异常
                    case 2:// 2:网络正常初始化RandomAccessFile时出现IO异常
                    case 3:// 3:网络正常情况下 初始化分段下载所需变量时出现异常
                    case 4:// 4:网络正常情况下 在is.read()之后出现异常(暂时没发现有出现异常的地方)
                    case 5:// 5:网络正常情况下 在在raf.write之后
                    case 6:// 6：网络正常情况下 在part.setCurrentLength(part.getCurrentLength() +
                           // area)出现异常
                    case 7:// 7:网络正常，下载完成，在关闭流的时候出异常
                        // The counter goes back to 0 after any read that returns without throwing.
                        // With four straight failures and no read in between, the first call plus
                        // three retries run, and the fourth failure sets the task to FAILED.
                        networkErrorRetryNum++;
                        print("Network Error Exception Happens in downloadThreadProcess(), exceptionType is "
                                + exceptionType + ",networkErrorRetryNum is"
                                + networkErrorRetryNum);
                        if (networkErrorRetryNum <= 3) {
                            print("Thread:" + part.getPartName()
                                    + "...wait for 0s to try again(NetWork Error Retry)!!!");
                            // The retry is a nested call on this same thread. Its own finally
                            // block runs its own switch, and this level then just breaks. Each
                            // nesting level prints the "thread finished" line once. The bytes the
                            // failed attempt read move into initDownloadCount before downloadCount
                            // restarts.
                            long read = downloadCount;
                            // Example: initDownloadCount is 1000 and the failed attempt read 300
                            // bytes. After these lines initDownloadCount is 1300 and downloadCount
                            // is 0, and the retry's range starts after the 300 bytes already
                            // counted in part.currentLength.
                            downloadCount = 0;
                            initDownloadCount += read;
                            // Each retry adds a stack frame. A successful read resets the counter,
                            // so a later failure can retry again from a deeper frame.
                            download();
                            break;
                        }
                        if (!(resource.getState() instanceof Pause)) {
                            downloadErrProcess();
                        }
                        break;
                    // These cases fail the task with no retry. An HTTP 408 reaches the retry path
                    // instead, because doDownloadTheFileProcess maps it to 1.
                    case 11:// case 11:网络通，响应码为404，fileNotFound
                    case 12:// case 12:网络通，响应码为401，authenticationFail
                    case 13:// case 13:网络通，响应码为416，fileOverSize
                    case 14:// case 14:网络通，响应码为500，serviceInternalError
                    case 15:// case 15:网络通，响应码为503，serviceTemporailynouse
                    case 16:// case 16:网络通，响应码为其他响应码httpResponseOtherError
                        if (!(resource.getState() instanceof Pause)) {
                            downloadErrProcess();
                        }
                        break;
                }
            }
            print("--------------????????DownloadTask(appName:" + resource.getAppName()
                    + ") thread finished!!!!____________________?????????");
        }
    }

    /**
     * Does one attempt for the part's remaining range. It resumes at begin + currentLength, and on
     * a normal return it leaves exceptionType at 8 and checks whether the whole task is done.
     */
    private void doDownloadTheFileProcess() throws Exception {
        // The error code goes back to success at the start of each attempt, so a retry that
        // succeeds does not keep the earlier error.
        resource.setErrorCode(DownloadTask.EXECSUCC);
        exceptionType = 1; // case 1:conn.connect()或is.read()下载的时候出现异常，在初始化之前，先给一个默认值
        //ChangeUrl Token
        url = getUrlWithNewToken(url);
        // The generation is bumped before isDownloading is set to true, so a monitor left over
        // from an earlier attempt sees the change and exits instead of continuing with the new
        // flag.
        monitorGeneration++;
        isDownloading = true;
        
        long time = CalculateDate.today().getTime(); // 记录开始时间

        // Example: begin 1000, length 500 and currentLength 200 give a request for bytes 1200 to
        // 1499. The end is inclusive, hence the minus 1.
        long begin = part.getBegin() + part.getCurrentLength(); // 若是断点下载，则跳过已下载部分进行下载
        long end = part.getBegin() + part.getLength() - 1;

        print("doDownloadTheFile_test begin:" + begin + " end:" + end);
        // This is true when currentLength is at least length. Nothing is requested, and only the
        // whole-task completion check runs.
        if (begin > end) { //该分段已下载完成
            exceptionType = 8; // 未关闭流，downloadThread.run()中下载线程执行完毕，未出异常
            if(isFinished(resource.getAppSize())) {
                downloadFinishProcess();
                print("------------DownloadTask finished, exit!(appName:"
                        + resource.getAppName() + ")");
                print("------------DownloadTask status:"
                        + resource.getState().getStateValue());
            } else {
            	// With a single part, a full part that still falls short of appSize means the file
            	// and the recorded size disagree.
            	if(resource.getThreadSize() == 1) {
            		print("*****!!! Download process haven't finished yet!!! Maybe App Size Error!");
            	}
            }
        } else {
            DefaultHttpClient httpClient = HttpClientPool.getMultiHttpClient();
            print("before request the download url is：" + url.toString() + " begin:" + begin + " end:" + end);
            
            request = new HttpGet(url.toString());
            
            // HTTP byte ranges include both ends, which matches the inclusive end computed above.
            Header rangHeader = new BasicHeader("Range", "bytes=" + begin + "-"
                    + end);
            request.addHeader(rangHeader);
            print("before response the download url is："+ request.getURI().toString());
            
            HttpResponse response = httpClient.execute(request);
            print("after response the download url is："+ request.getURI().toString());

            Header[] hh = response.getAllHeaders();
            for (int i = 0; i < hh.length; i++) {
                print(hh[i].getName() + " " + hh[i].getValue());
            }

            int responseCode = response.getStatusLine().getStatusCode();
            // Every status other than 200 or 206 becomes 11, not a type specific to that code, so
            // it fails at once. 408 is the one exception: it becomes 1 and is retried.
            if (responseCode != 200 && responseCode != 206) {// 非200和206都报错
                exceptionType = 11;// 初始化exceptionType，在后期判断针对哪种错误进行不同处理
                if(responseCode == 408) {
                	exceptionType = 1;
                }
                print("network error responseCode is：" + responseCode);
                throw new Exception();// 抛出异常
            }

            // Stored in the field so closeStream can consume it on any exit path.
            entity = response.getEntity();
            is = entity.getContent();
            // A null body stream is handled like an HTTP error: it fails the task with no retry.
            if (is == null) {
            	isDownloading = false;
                closeStream(is, null, raf);
                exceptionType = 11;// 初始化exceptionType，在后期判断针对哪种错误进行不同处理
                print("error stream is null");
                throw new RuntimeException("stream is null");
            }

            // 判断raf是否实例化 (or closed by a failed attempt's closeStream: the retry opens it again)
            if (raf == null || !raf.getFD().valid()) {
                // If opening the save file fails, it is reported as a file-write error.
                exceptionType = 5;
                // 没有实例化则实例化文件句柄，主要用来接收下载文件
                raf = new RandomAccessFile(resource.getSaveFile(), "rw");
                print("***创建RandomAccessFile:"
                        + resource.getSaveFile().getName());
                
            }
            
            // If the seek fails, exceptionType 2 makes the task fail with LOCALFILEERROR once the
            // retries run out.
            exceptionType = 2;
            // 跳转到文件需要开始写的位置
            raf.seek(begin);

            // The buffer size and the save interval both depend on the app size.
            byte[] buf = new byte[EnvironmentService.getDownloadBufferSize(resource.getAppSize())];
            downloadSizeUnit = 0;
            downloadSaveUnitSize = EnvironmentService.getDownloadSaveUnitSize(resource.getAppSize());

            //起一个线程检测down下载进度，若是大于 DownloadSaveUnitSize,则更新数据库
            final int generation = monitorGeneration;
            // The monitor polls every 100 ms. Example: with a save unit of 100000, it saves when
            // it first sees downloadSizeUnit at 100000 or more, say 130000, records 130000 as its
            // last point, and saves again only at 230000 or more. The stored value is
            // initDownloadCount + downloadCount, which is the part's progress across retries.
            new Thread() {
                public void run() {
                    int lastUpdateSize = 0;
                    // The monitor runs until the reader stops, so the last write below also counts
                    // the bytes read after a pause and before the reader saw it.
                    while(isDownloading && generation == monitorGeneration) {
                        if(downloadSizeUnit - lastUpdateSize >= downloadSaveUnitSize) {
                            if (isSuitableWriteDatabase()) {
                            	downloadService.updateDownloadingThreadSize(part.getTaskId(), part.getBegin(), initDownloadCount + downloadCount);
                            }
                            lastUpdateSize = downloadSizeUnit;
                            print("doDownloadTheFile write to database：" + part.getCurrentLength() + "lastUpdateSize:" + lastUpdateSize + "downloadSizeUnit:" + downloadSizeUnit + " " + resource.getState().toString() + " initDownloadCount： " + initDownloadCount + " downloadCount:" + downloadCount);
                        }
                        
                        try {
                            // If the sleep is interrupted, the exception is logged and polling
                            // goes on.
                            Thread.sleep(100);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                    
                    // The last save after the loop happens only if no newer attempt has started,
                    // so an old monitor cannot overwrite newer progress.
                    if (generation == monitorGeneration && isSuitableWriteDatabase()) {
                        downloadService.updateDownloadingThreadSize(part.getTaskId(), part.getBegin(), initDownloadCount + downloadCount);
                    }
                }
            }.start();
            
            print("begin to read stream");

            // Only the count for this attempt starts again at 0; bytes from earlier attempts stay
            // in initDownloadCount.
            downloadCount = 0;
            // realCount is the number of bytes in the range: for bytes=1200-1499 it is 300. Once
            // that many have been written the part is recorded as its full length.
            long realCount = end - begin + 1;
            // The task state is checked before every read, so a pause or finish set by another
            // thread stops this part within one buffer.
            while (true) {
                // After the break, the code below closes again and still runs the completion
                // check. If every byte is already present, a paused task can still be marked
                // FINISHED.
                if (resource.getState() instanceof Pause) {
                    print("pause begin to close stream");
                    closeStream(is, null, raf);
                    isDownloading = false;
                    break;
                }
                
                // Another part's thread has already completed the task, so this one stops reading.
                if (resource.getState() instanceof Finished) {
                    // if target state is finished, download is success
                    // then close stream
                    print("pause begin to close stream");
                    closeStream(is, null, raf);
                    isDownloading = false;
                    break;
                }
                
                exceptionType = 1;// case 1:is.read()下载的时候出现异常
                // Setting exceptionType to 1 just before the read means timeouts and resets during
                // the read are retried.
                int area = is.read(buf);
                
                // A read that returns without throwing counts as a working network, even one at
                // end of stream.
                if (networkErrorRetryNum > 0) {
                    networkErrorRetryNum = 0;
                    print("is.read() succ, clear retryNum to 0!");
                }
                
                // End of stream. If the server sent fewer bytes than the range, the part stays
                // short and the completion check below finds the task unfinished.
                if (area <= 0) {
                    isDownloading = false;
                    break;
                }

                downloadSizeUnit = downloadSizeUnit + area;
                
                exceptionType = 5; // 网络正常情况下 在在raf.write之后
                raf.write(buf, 0, area);
                // currentLength grows only after the write to the file has succeeded.
                part.setCurrentLength(part.getCurrentLength() + area);

                downloadCount += area;
                
                // Once the range's byte count is reached, currentLength is set to exactly length
                // instead of being summed, so it does not go past length even if the last read
                // did.
                if(downloadCount >= realCount) {
                    isDownloading = false;
                    print("*** download finish,set this part length " + downloadCount + "realCount: " + realCount + "begin: " + begin + "end: " + end);
                    part.setCurrentLength(part.getLength());
                    break;
                }
            }
            
            // A failure while closing after a full read maps to error code 6.
            exceptionType = 0; //在内存中写入数据出现异常
            closeStream(is, null, raf);

            long spend = CalculateDate.today().getTime() - time; // 下载文件所花费时间
            print("spend time " + spend);
            print("*** download finish! begin:" + part.getBegin() + " current: " + part.getCurrentLength() + " length:" + part.getLength() + " state:" + resource.getState().toString());

            // With the flag cleared, the monitor leaves its loop and makes its final save.
            isDownloading = false;
            exceptionType = 8; // 未关闭流，downloadThread.run()中下载线程执行完毕，未出异常
            // The check adds up the currentLength of every part, including parts that other
            // threads are filling, so whichever thread writes the last bytes of the task is the
            // one that finishes it.
            if(isFinished(resource.getAppSize())) {
                downloadFinishProcess();
            } else {
                if(resource.getThreadSize() == 1) {
                    print("*****!!! Download process haven't finished yet!!! Maybe App Size Error!");
                }
            }
        } //end of part download 
    } // end of function doDownloadTheFileProcess

    /**
     * If the task is already paused or finished, only the error code is reset. Otherwise the task
     * is set to FAILED, exceptionType is turned into an error code, and both are saved to the
     * database.
     */
    private void downloadErrProcess() {
        if ((resource.getState() instanceof Pause)
                || (resource.getState() instanceof Finished)) {
            print("******Exception happened,but no need to set status  "+ resource.getState().toString());
            resource.setErrorCode(DownloadTask.EXECSUCC);
            return;
        }
        // The state is set before the database call, so getStateValue passes the FAILED value.
        resource.setState(DownloadContext.FAILED);
        print("******Exception happened  and set status to failed" + exceptionType);

        // Stages 0, 4, 6 and 7 give code 6. Stage 3 and HTTP types 11 to 16 give code 5. Stages 1,
        // 2 and 5 get their own named codes.
        switch (exceptionType) {
            case 0:
                resource.setErrorCode(6);
                break;
            case 1:
                resource.setErrorCode(DownloadTask.NETWORKCONNECTERROR);
                break;
            case 2:
                resource.setErrorCode(DownloadTask.LOCALFILEERROR);
                break;
            case 3:
                resource.setErrorCode(5);
                break;
            case 4:
                resource.setErrorCode(6);
                break;
            case 5:
                resource.setErrorCode(DownloadTask.FILEWRITEERROR);
                break;
            case 6:
                resource.setErrorCode(6);
                break;
            case 7:
                resource.setErrorCode(6);
                break;
            case 11:
                resource.setErrorCode(5);
                break;
            case 12:
                resource.setErrorCode(5);
                break;
            case 13:
                resource.setErrorCode(5);
                break;
            case 14:
                resource.setErrorCode(5);
                break;
            case 15:
                resource.setErrorCode(5);
                break;
            case 16:
                resource.setErrorCode(5);
                break;
            // This case catches 8 or any other value that has no mapping.
            default:
                resource.setErrorCode(DownloadTask.OTHERERROR);
                break;
        }

        // 修改数据表状态为失败
        downloadService.updateDownloadStatus(resource.getTaskId(),
                resource.getState().getStateValue(), resource.getErrorCode(),
                null);

        // networkErrorRetryNum shows how many retries ran before the failure.
        print("***retry " + networkErrorRetryNum + " times and download fail, change downloadTask state to failed! ErrorCode:" + resource.getErrorCode());
    }

    /**
     * Work is done only when the state is not yet FINISHED. The state is tested and set in one
     * step on the task, before the database update and the broadcast, so of the part threads that
     * find the task complete only the first does them. Any exception here is only logged and never
     * reaches the retry logic.
     */
    private void downloadFinishProcess() {
        boolean isAlreadyFinished;
        // Locking the task object makes the check and the set one step across all part threads, so
        // isAlreadyFinished is false for the first caller only.
        synchronized (resource) {
            isAlreadyFinished = resource.getState().equals(DownloadContext.FINISHED);
            resource.setState(DownloadContext.FINISHED);
        }

        try {
            if (!isAlreadyFinished) {
                print("******The whole download process finished!");
                print("DownloadTask appid:" + resource.getAppId() + " appName:"
                        + resource.getAppName() + " download Finish!");
                print("Its DownloadStatusValue is:"
                        + resource.getState().getStateValue());

                // 写到数据库，标志本次下载结束
                downloadService.finishDownloadDbProcess(resource.getTaskId());

                print("******!!!!!!!!update downloadStatus to "
                        + resource.getState().getStateValue()
                        + " in db of downloadTask(" + resource.getAppName()
                        + ") successfully!");
                print("******!!!!!!!!!delete downloadTask("
                        + resource.getAppName() + ")'s thread record in db succ!");

                // 通知其他程序 下载成功了
                Intent intent = new Intent();  
                // Listeners get the task's identity, version, size and file location as extras.
                intent.setAction(DownloadContext.DOWNLOADFINISHEDBROADCAST); 
                intent.putExtra("TaskId", resource.getTaskId());  
                intent.putExtra("AppId", resource.getAppId());  
                intent.putExtra("AppName", resource.getAppName());  
                intent.putExtra("AppVersion", resource.getAppVersion());  
                intent.putExtra("AppSize", resource.getAppSize());  
                intent.putExtra("AppPackName", resource.getAppPackName());  
                intent.putExtra("ApkVersion", resource.getApkVersion());
                intent.putExtra("AppIconUrl", resource.getAppIconUrl());
                intent.putExtra("AppSavePath", resource.getSavePath());
                intent.putExtra("AppFileName", resource.getFileName());
                intent.putExtra("Developer", resource.getDeveloper());
                intent.putExtra("SubscriberId", resource.getSubscriberId());
                intent.putExtra("GenreInfo", resource.getGenreInfo());
                
                // Any download type other than 1 is sent as 0.
                if(resource.getDownloadType() == 1) {
                    intent.putExtra("AppDownloadType", 1);
                } else {
                    intent.putExtra("AppDownloadType", 0);
                }
                
                // The broadcast is sent through the service's Android context.
                downloadService.getContext().sendBroadcast(intent);
                print("****SEND DOWNLOAD FINISHED BROADCAST!!!****:" + resource.getAppName() + " id:" + resource.getAppId());
                
                // 上报下载完成
                downloadService.reportDownloadFinish(resource);
                
                // The version is read from the saved APK file itself and stored only if it is
                // non-null and not empty.
                String apkName = resource.getSavePath() + File.separator + resource.getFileName();
                String downloadedApkVersion = downloadService.getAppService().getVersionCodeFromApkFile(downloadService.getContext(), apkName);
                if(downloadedApkVersion != null && !downloadedApkVersion.equals("")) {
                    print("***!!!get downloaded app's apkVersion:" + downloadedApkVersion);
                    downloadService.updateDownloadApkVersion(resource.getTaskId(), downloadedApkVersion);
                    print("*****!!!!!!!!!update downloadTask(" + resource.getAppName()
                            + ") apkversion to " + downloadedApkVersion
                            + " successfully!");
                }
            }// end to finish
        } catch (Exception e) {
            // Since this is caught here, download's retry switch never sees a failure in the
            // finish steps.
            e.printStackTrace();
            print("******!!!!!!!!!Exception happened in downloadFinishProcess function! " + e.toString());
        }
    } // end to finishDownload

    /**
     * Does the same per-part work over HttpURLConnection with 6 s connect and 8 s read timeouts.
     * It saves progress inside the loop whenever the saved-size amount has built up, checks for
     * pause between steps, and on end of stream records the part at full length. It uses neither
     * the monitor thread nor downloadCount.
     */
    private void downloadThreadProcess() throws Exception {
        long time = CalculateDate.today().getTime();

        print("**********=========downloadThreadProcess work......  NetWork Error RetryNum:" + networkErrorRetryNum);

        // A paused task returns before any connection is opened.
        if (resource.getState() instanceof Pause) {
            closeStream(is, urlConnection, raf);
            print("******!!!!!!!!!downloadTask(appName:"
                    + resource.getAppName()
                    + ")'s status is PAUSE, return from downloadThreadProcess!");
            return;
        }

        long begin = part.getBegin() + part.getCurrentLength(); // 若是断点下载，则跳过已下载部分进行下载
        long end = part.getBegin() + part.getLength() - 1;

        // The part is already complete, so the task's completion check runs and no request is
        // made.
        if (begin > end) {// 判断该线程是否已经下载完毕
            closeStream(is, urlConnection, raf); // 关闭流
            isFinish = true; //every part finish
            if(isFinished(resource.getAppSize())) {
                downloadFinishProcess();
                print("------------DownloadTask finished, exit!(appName:"
                        + resource.getAppName() + ")");
                print("------------DownloadTask status:"
                        + resource.getState().getStateValue());
            } else {
                if(resource.getThreadSize() == 1) {
                    print("*****!!! Download process haven't finished yet!!! Maybe App Size Error!");
                }
            }
            return;
        } else {
            print("==================DownloadThread begin to connect to the remoteServer!=====================");

            // Connection and response failures from here on are counted as network errors and
            // retried.
            exceptionType = 1;// case 1:conn.connect() 首先设置ExceptionType属性，为就先做异常处理准备
            urlConnection = (HttpURLConnection) url.openConnection(); // 打开连接

            urlConnection.setConnectTimeout(6 * 1000); // 给定超时时间
            urlConnection.setReadTimeout(8 * 1000); // 给定读取超时时间
            urlConnection.setRequestMethod("GET"); // 请求方式为get
            urlConnection.setRequestProperty("Accept-Language", "zh-CN"); // 请求语言
            urlConnection.setRequestProperty("Referer", url.toString()); // 引用地址
            urlConnection.setRequestProperty("Charset", "UTF-8"); // 设置编码方式
            urlConnection.setRequestProperty("Range", "bytes=" + begin + "-"
                    + end); // 分段下载的部分
            // 保持连接
            urlConnection.setRequestProperty("Connection", "Keep-Alive");
            // 开始连接远程服务器
            urlConnection.connect();
          
            // Print Response Header
            printResponseHeader(urlConnection);

            // 若是断点下载，响应码为206，否则响应码为200
            int responseCode = urlConnection.getResponseCode();
            // Any status other than 200 or 206 goes to the switch below and throws.
            print("***!!!!!ResponseCode from server when connect to download!!!!! resPonseCode:"+responseCode);

            if (responseCode == 200 || responseCode == 206) { // 同时处理200,206
                is = urlConnection.getInputStream(); // 打开输入流

                exceptionType = 2;// 2:网络正常初始化RandomAccessFile时出现IO异常
                
                downloadService.getEnvironmentService();
                
                // The getEnvironmentService call just above this line has its return value
                // ignored; the size values come from static EnvironmentService methods.
                byte[] buf = new byte[EnvironmentService.getDownloadBufferSize(resource.getAppSize())];
                int areaBegin = 0;
                int composedSize = 0; // 本次下载中尚未写入数据库的增量
                
                // This local takes the place of the field of the same name.
                int downloadSaveUnitSize = EnvironmentService.getDownloadSaveUnitSize(resource.getAppSize());

                // 判断raf是否实例化
                if (raf == null) {
                    // 没有实例化则实例化文件句柄，主要用来接收下载文件
                    raf = new RandomAccessFile(resource.getSaveFile(), "rw");
                    print("***创建RandomAccessFile:"
                            + resource.getSaveFile().getName());
                }
                // 跳转到文件需要开始写的位置
                print("begin seek: begin(" + begin + ")");
                // Writing starts at begin, the part's offset plus the bytes it already has.
                raf.seek(begin);
                print("seek end!");

                exceptionType = 3;// 3:网络正常情况下
                
                int readCount = 0;
                int saveNum = 1;
                // A pause that arrives while connecting is noticed here, before the first read.
                if (resource.getState() instanceof Pause) {
                    print("target status changed while read data from Internet111!!!!!!!!!!!!!!!!");
                    closeStream(is, urlConnection, raf); // 关闭流
                    return;
                }
                while (true) {
                    // read returns -1 at end of stream and a byte count otherwise.
                    areaBegin = is.read(buf); // 读取一组字节，返回读到的字节数
                    // 返回-1表示已读取完毕
                    if (areaBegin == -1) {
                        // A failure while closing after a full read is stage 7, which is retried.
                        exceptionType = 7;// 7:网络正常，下载完成，在正常关闭流的时候出异常
                        
                        closeStream(is, urlConnection, raf); // 关闭流

                        exceptionType = 8; // 未关闭流，downloadThread.run()中下载线程执行完毕，未出异常
                        
                        long spend = CalculateDate.today().getTime() - time; // 下载文件所花费时间
                        print("______________download spend time:" + spend);

                        // End of stream is taken as a complete part, so the database gets the full
                        // length whatever currentLength is.
                        isFinish = true; //every part finish
                                                //下载完成, 修改part进度为part.length
                        downloadService.updateDownloadingThreadSize(part.getTaskId(), part.getBegin(), part.getLength());
                        
                        if(isFinished(resource.getAppSize())) {
                            downloadFinishProcess();
                        } else {
                            if(resource.getThreadSize() == 1) {
                                print("*****!!! Download process haven't finished yet!!! Maybe App Size Error!");
                            }
                        }
                        
                        return;
                    }

                    exceptionType = 4;// 读完东西，还没往raf里面写
                    
                    // A successful read resets the retry count, as in doDownloadTheFileProcess.
                    if(networkErrorRetryNum > 0) {
                        networkErrorRetryNum = 0;
                        print("is.read() succ, clear retryNum to 0!");
                    }

                    if (resource.getState() instanceof Pause) {
                        print("target status changed while read data from Internet222!!!!!!!!!!!!!!!!");
                        closeStream(is, urlConnection, raf); // 关闭流
                        return;
                    }

                    // The stage moves to 5 for the write and to 6 for the progress update, so a
                    // failure names the step that failed.
                    exceptionType = 5;// 网络正常情况下 在在raf.write之后
                    raf.write(buf, 0, areaBegin);

                    // 更新分段的当前长度
                    exceptionType = 6; // 网络正常情况下
                                       // 在part.setCurrentLength(part.getCurrentLength()
                                       // + area)出现异常
                    part.setCurrentLength(part.getCurrentLength() + areaBegin);
                    // The pause is checked after the write, so a paused part stops with its
                    // currentLength matching what is in the file.
                    if (resource.getState() instanceof Pause) {
                        print("target status changed while read data from Internet333!!!!!!!!!!!!!!!!");
                        closeStream(is, urlConnection, raf); // 关闭流
                        return;
                    }

                    // Bytes read since the last save.
                    composedSize = composedSize + areaBegin; //计算缓存大小
                    
                    //update database
                    if (composedSize >= downloadSaveUnitSize) {
                        // Subtracting keeps the remainder. Example: with a unit of 100000 and
                        // 130000 built up, this saves and keeps 30000 toward the next save.
                        composedSize = composedSize - downloadSaveUnitSize;
                        downloadService.updateDownloadingThreadSize(part.getTaskId(), part.getBegin(), part.getCurrentLength());
                        print("******Download Broken position save succ!(saveNum:"
                                + saveNum + ",currentLength:"
                                + part.getCurrentLength() + ")");
                        
                        saveNum++;
                    }
                    
                    readCount++;
                    
                    if (resource.getState() instanceof Pause) {
                        print("target status changed while read data from Internet333!!!!!!!!!!!!!!!!");
                        closeStream(is, urlConnection, raf); // 关闭流
                        return;
                    }
                    exceptionType = 3; //网络正常情况下
                }
            } else {
                // Known statuses get their own types and everything else gets 16. The IOException
                // then takes download's finally block straight to downloadErrProcess with no
                // retry.
                switch (responseCode) {
                    case 401:
                        exceptionType = 12;
                        print("-----get authenticationFail response from server when connect to download");
                        break;
                    case 404:
                        exceptionType = 11;
                        print("-----get requestFileNotExist response from server when connect to download");
                        break;
                    case 416:
                        exceptionType = 13;
                        print("-----get fileOverSize response from server when connect to download");
                        break;
                    case 500:
                        exceptionType = 14;
                        print("-----get serviceInternalError response from server when connect to download");
                        break;
                    case 503:
                        exceptionType = 15;
                        print("-----get serviceTemporailynouse response from server when connect to download");
                        break;
                    default:
                        exceptionType = 16;
                        print("-----get httpResponseOtherError response from server when connect to download");
                }
                throw new IOException("ErrorResponse:" + responseCode);
            }
        }
    }

    /**
     * Reads header fields by index until one is null. With HttpURLConnection, index 0 is usually
     * the status line, whose key is null. The LinkedHashMap keeps server order, and a repeated
     * header name keeps only its last value.
     */
    public static Map<String, String> getHttpResponseHeader(
            HttpURLConnection http) {
        Map<String, String> header = new LinkedHashMap<String, String>();
        for (int i = 0;; i++) {
            String mine = http.getHeaderField(i);
            if (mine == null)
                break;
            header.put(http.getHeaderFieldKey(i), mine);
        }
        return header;
    }

    /**
     * Adds up currentLength over every part of the task and compares the total with appSize.
     * Example: parts at 400 and 600 with appSize 1000 give true.
     */
    private boolean isFinished(long appSize) {
        long total = 0;
        
        for (Part part : resource.getParts()) {
            total = total + part.getCurrentLength();
        }
        
        print(resource.getAppName() + "   RealDownload Size:" + total + " AppSize from EpgService:" + appSize);
        
        if(total >= appSize) {
            return true;
        } else {
            return false;
        }
    }
    
    /**
     * Returns true only when the save file on disk is at least as long as the sum of all parts'
     * currentLength. If any exception occurs it returns false.
     */
    private boolean isSuitableWriteDatabase() {
        boolean flag = false;

        long total = 0;
        
        for (Part part : resource.getParts()) {
            total = total + part.getCurrentLength();
        }
        
        try {
        	long fileLength = 0L;
        	// While raf is null, fileLength stays 0, so the result is true only if no part has any
        	// progress.
        	if (raf != null){ 
        		fileLength = resource.getSaveFile().length();
        	}
        	if(fileLength >= total) {
                print("sizedownCount true:"
                        + fileLength + " "
                        + total);
                flag = true;
            } else {
                print("sizedownCount false:"
                        + fileLength + " "
                        + total);
                flag = false;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        
        return flag;
    }
    
    /**
     * The part name is put before each line so logs from the task's threads can be told apart.
     */
    private void print(String str) {
        HiLog.i(TAG, "Thread:" + part.getPartName() + str, 0);
    }

    public DownloadTask getResource() {
        return resource;
    }

    /**
     * The download, including any retries, runs fully on this thread.
     */
    @Override
    public void run() {
        download();
    }

	/**
	 * Puts newToken in place of the token query value. Example: "a?x=1&token=abc&y=2" becomes
	 * "a?x=1&token=NEW&y=2". "&token=" is tried before "?token=". Both are seven characters, so
	 * one length serves both. If the new token is empty or the URL has no token parameter, the URL
	 * comes back unchanged.
	 */
	public URL getUrlWithNewToken(URL url) throws Exception {
		String finalUrl = url.toString();
    	int index = -1;
    	
    	String newToken = HiCommonServiceUtil.getRemoteService().getNewToken();
    	if (CommonTools.isEmpty(newToken)) {
    		print("new Token is null:" + finalUrl);
		} else {
			index = finalUrl.indexOf("&token=");
			print("before replace:" + finalUrl + " index: " + index);
			
			if(index == -1) {
				index = finalUrl.indexOf("?token=");
			}
			
			if(index != -1) {
				// This is everything after "token="; it is cut at the next '&' below when later
				// parameters follow.
				String oldToken = finalUrl.substring(index + "?token=".length());
				
				if(CommonTools.isEmpty(oldToken)) {
					// The token is the last parameter and has an empty value, so the new token is
					// appended.
					finalUrl = finalUrl + newToken;
				} else {
					int endTokenIndex = oldToken.indexOf("&");
					if(endTokenIndex != -1) {
						oldToken = oldToken.substring(0, endTokenIndex);
					}
					print("after subString oldToken");
					// part1 runs up to and including "token=", and part2 starts right after the
					// old value, so the other parameters stay as they were.
					String part1 = finalUrl.substring(0, index + "?token=".length());
					String part2 = finalUrl.substring(index + "?token=".length() + oldToken.length());
					finalUrl = part1 + newToken + part2;
				}
				
				print("after replace:" + finalUrl);
				// If the result cannot be parsed as a URL, the exception goes to the caller, where
				// doDownloadTheFileProcess treats it as stage 1.
				url = new URL(finalUrl);
			}
		}
    	return url;
	}
    
    /**
     * Entries with a null key, such as the status line, are printed as the value alone.
     */
    public void printResponseHeader(HttpURLConnection urlConnection) {
    	Map<String, String> res = getHttpResponseHeader(urlConnection);
    	Iterator<Entry<String, String>> it = res.entrySet().iterator();
    	
    	while(it.hasNext()) {
    		Entry<String, String> entry = it.next();
    		String key = entry.getKey() != null ? entry.getKey() + ":" : "";
    		print(key + entry.getValue());
    	}
    }
}
