/*
 * Manages app-package downloads: it validates a request, picks a storage location, checks free
 * space, records the task and its parts in the database, adds it to the shared DownloadContext,
 * and queues one DownloadThread per part on DownloadThreadPool. Resume paths compare the file on
 * disk with the recorded downloaded size, then either continue from the stored parts or delete the
 * file and rebuild them. Pause, cancel and delete change task state, database rows and context
 * entries, and hand file removal to background FileDeleteThread jobs. SmartTV devices get separate
 * create and resume paths that choose between internal storage and the SD card. Lifecycle steps
 * are reported to RemoteService.
 */
package com.zalmevik.hitv.download.service.impl;

import android.content.Context;
import android.util.Log;

import com.zalmevik.hitv.appmanage.service.AppService;
import com.zalmevik.hitv.database.service.DbService;
import com.zalmevik.hitv.download.bean.DownloadContext;
import com.zalmevik.hitv.download.bean.DownloadTask;
import com.zalmevik.hitv.download.bean.Part;
import com.zalmevik.hitv.download.bean.state.Downloading;
import com.zalmevik.hitv.download.bean.state.Finished;
import com.zalmevik.hitv.download.service.DownloadService;
import com.zalmevik.hitv.environment.EnvironmentService;
import com.zalmevik.hitv.logging.HiLog;
import com.zalmevik.hitv.remoteservice.service.RemoteService;
import com.zalmevik.hitv.util.CalculateDate;
import com.zalmevik.hitv.util.DownloadThreadPool;
import com.zalmevik.hitv.util.FileDeleteThread;
import com.zalmevik.hitv.util.FileUtil;
import com.zalmevik.hitv.util.HiCommonService;
import com.zalmevik.hitv.util.HiCommonServiceUtil;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * 对下载任务的管理实现
 * 主要实现添加、删除和停止下载任务，发送下载通知等功能
 *
 */
public class DownloadServiceImpl implements DownloadService{

	/**
	 * Log tag used by print and by the direct Log.i calls that record where an empty download file
	 * was created.
	 */
	private static final String TAG = "DownloadDebug";

	//****************Get Service Method Start**********************

	public AppService getAppService(){
		// Services are fetched from HiCommonServiceUtil on every call and never cached in fields,
		// so each use gets whatever instance that helper returns at that moment.
		return HiCommonServiceUtil.getAppService();
	}

	public EnvironmentService getEnvironmentService(){
		return HiCommonServiceUtil.getEnvironmnetService();
	}	

	public Context getContext(){
		return HiCommonServiceUtil.getContext();
	}

	public DownloadContext getDownloadContext(){
		return HiCommonServiceUtil.getDownloadConatext();
	}

	public RemoteService getRemoteService(){
		return HiCommonServiceUtil.getRemoteService();
	}

	//****************Get Service Method End**********************                 

	@Override
	public void clearDownloadTaskForExitAppStore() {
		print("!!!!!!!!!!!!!!clearDownloadTaskForExitAppStore execute!!!!!!!!!!!!!!!!!");

		// Only in-memory tasks are touched by this loop: each is marked PAUSE and then dropped
		// from the context by id. Stored rows change only through the updateFailTaskToPause call
		// after it.
		List<DownloadTask> allTasks = getDownloadContext().getAllTasks();
		for(DownloadTask t : allTasks){
			t.setState(DownloadContext.PAUSE);
			getDownloadContext().removeDownloadTask(t.getTaskId());
		}
		getDbService().updateFailTaskToPause();
		print("************!!! Update downloading to pause succ!");
	}

	/**
	 * Rebuilds the in-memory task set from the database, and is synchronized so two callers cannot
	 * load into the context at once. Stored downloading rows are switched to paused first because
	 * this method starts no threads. Both resume methods return at once for a task in the
	 * Downloading state, so a task loaded as downloading could not be restarted.
	 */
	@Override
	public synchronized void initDownloadTask() {
		try{
			print("???????******!!!!!!!!Exist Download Map from last time's size:" + getDownloadContext().downloadTasks.size());

			HiCommonService.getInstance().getDbService().updateDownloadingToPause();	

			print("************!!! Update downloading to pause succ!");

			List<DownloadTask> downloadList = HiCommonService.getInstance().getDbService().getDownloadTasks();	 

			if (downloadList != null && downloadList.size() > 0) {
				print("*********!!! Download Init Data, downloadList size:" + downloadList.size());		
				for (DownloadTask downloadTask : downloadList) {
					print("appName(taskId):" + downloadTask.getAppName() + "(" + downloadTask.getTaskId() +"),status is:"+ downloadTask.getState().getStateValue());
					// The stored state value is compared with 6 only to choose a log message; the
					// branch does not affect what is loaded.
					if(downloadTask.getState().getStateValue() == 6){
						print("download finish!");
					}else{
						print("download unfinish!");
					}
					// The resume methods queue one thread per entry of getParts(), so an
					// unfinished task needs its stored parts, with their saved current lengths,
					// before it can continue.
					if(getDownloadContext().isDownloadTaskUnfinished(downloadTask)){//未完成的下载，才重新读取其Part列表
						print("build PartList for taskid:" + downloadTask.getTaskId());
						downloadTask.setParts(HiCommonService.getInstance().getDbService().getPartsByTaskId(downloadTask.getTaskId()));	
					}
					// Finished tasks are added too. Lookups such as
					// getDownloadTaskByAppIdAndAppVer and the delete methods therefore see
					// completed downloads as well as pending ones.
					getDownloadContext().addDownloadTask(downloadTask);
					print("!!!!!!!!!!!******put downloadTask into ctx succ! downloadTask parts size:" + downloadTask.getParts().size());
					for(Part p : downloadTask.getParts()){
						print("!!!!!!!!!!!******PartName:" + p.getPartName() +"   TaskId:" + p.getTaskId() + "   Begin:" + p.getBegin() +"   Length:" + p.getLength() +"     DownloadSize:"+ p.getCurrentLength());
					}					
				}	
			} else {
				print("*********!!! Download Init Data, downloadList size is 0 or is null!");					
			}
		}catch(Exception e){
			print("***************!!!!!!!Exception in Download Task Data Init process!");
			print(e.toString());
		}		
	}

	@Override
	public DbService getDbService() {
		return HiCommonServiceUtil.getDbService();
	}

	/**
	 * Returns the DbService result, or 1 when the insert throws. Both creation methods treat a
	 * result of exactly 1 as a database failure, so the default must stay 1 for a thrown exception
	 * to reach the caller as DATABASEERROR.
	 */
	public synchronized int insertDownloadTaskAndDownloadingThreads(
			DownloadTask downloadTask) {
		int insertId = 1;
		try{
			insertId = getDbService().insertDownloadTaskAndDownloadingThreads(downloadTask);			
		}catch(Exception e){
			e.printStackTrace();
			print("insert downloadTask and downloadingThreads Error!!!" + e.toString());
		}		
		return insertId;
	}

	/**
	 * Unlike the combined insert above, this method signals failure with -1, both as the starting
	 * value and after an exception.
	 */
	public synchronized long insertDownloadTask(DownloadTask downloadTask) {
		long insertId = -1;
		try{
			insertId = getDbService().insertDownloadTask(downloadTask);			
		}catch(Exception e){
			e.printStackTrace();
			print("insert downloadTask into DB Process Error!!!" + e.toString());
			insertId = -1;
		}
		return insertId;
	}

	/**
	 * There is no try/catch here, so any exception from DbService reaches the caller. The resume
	 * paths call this after rebuilding getParts(), so the new thread rows follow the new parts.
	 */
	@Override
	public synchronized boolean insertDownloadingThread(DownloadTask downloadTask) {
		return getDbService().insertDownloadingThread(downloadTask);
	}

	/**
	 * This wrapper and the ones after it take this instance's lock, which serializes database
	 * writes made through this object. Each logs and swallows its exception, so a failed update
	 * leaves the caller unaware and the in-memory task unchanged.
	 */
	@Override
	public synchronized void finishDownloadDbProcess(long downloadTaskId) {
		try{
			getDbService().finishDownloadDbProcess(downloadTaskId);			
		}catch(Exception e){
			e.printStackTrace();
			print("finish Download DB Process Error!!!" + e.toString());
		}
	}

	@Override
	public synchronized void updateDownloadApkVersion(long downloadTaskId, String apkVersion) {		
		try{
			getDbService().updateDownloadTaskApkVersion(downloadTaskId, apkVersion);			
		}catch(Exception e){
			e.printStackTrace();
			print("Sqlite downloadTask apkVersion update error!" + e.toString());
		}
	}

	@Override
	public synchronized void updateDownloadStatus(long downloadTaskId,int status,Integer errorCode,Long downloadSize){		
		try{
			getDbService().updateDownloadStatus(downloadTaskId, status, errorCode, downloadSize);			
		}catch(Exception e){
			e.printStackTrace();
			print("Sqlite downloadTask status update error!" + e.toString());			
		}		
	}

	/**
	 * Called by the SmartTV resume when a task moves between the SD card and internal storage, so
	 * the stored row matches the new savePath.
	 */
	public synchronized void updateDownloadTaskSavePath(long downloadTaskId,String savePath){
		try{
			getDbService().updateDownloadTaskSavePath(downloadTaskId, savePath);			
		}catch(Exception e){
			e.printStackTrace();
			print("Sqlite downloadTask savePath update error!" + e.toString());			
		}		
	}

	@Override
	public synchronized void updateDownloadingThreadSize(long downloadThreadId,long partId,long currentLength){
		try{
			getDbService().updateDownloadingThreadSize(downloadThreadId, partId, currentLength);			
		}catch(Exception e){
			e.printStackTrace();
			print("Sqlite downloadSize update error！ Cannot update DownloadingThread's downloadSize!" + e.toString());
		}
	}

	/**
	 * Returns true unless DbService throws. The delete methods use this flag to decide whether to
	 * drop the task from the context and queue its file for deletion.
	 */
	@Override
	public synchronized boolean deleteDownloadTask(long downloadTaskId) {
		boolean flag = true;
		try{
			getDbService().deleteDownloadTask(downloadTaskId);
		}catch(Exception e){
			e.printStackTrace();
			flag = false;
			print("Delete DownloadTask according to TaskId error!" + e.toString());
		}
		return flag;
	}

	/**
	 * Same true/false contract as above. The cancel paths use it because a cancelled download
	 * keeps neither its part rows nor its task row.
	 */
	public synchronized boolean deleteDownloadingThreadAndDownloadTask(
			long downloadTaskId) {
		boolean flag = true;
		try{
			getDbService().deleteDownloadingThreadAndDownloadTask(downloadTaskId);
		}catch(Exception e){
			e.printStackTrace();
			flag = false;
			print("Delete DownloadingThread&&DownloadTask according to TaskId error!" + e.toString());
		}
		return flag;
	}

	/**
	 * Returns nothing, so the resume paths that call it before inserting fresh thread rows cannot
	 * tell whether the old rows were removed.
	 */
	@Override
	public synchronized void deleteDownloadingThreadByTaskId(long downloadTaskId) {
		try{
			getDbService().deleteDownloadingThreadByTaskId(downloadTaskId);
		}catch(Exception e){
			e.printStackTrace();
			print("Delete DownloadingThread according to TaskId error!" + e.toString());
		}
	}

	/**
	 * Each return code from doDownloadTask is discarded, so a task's outcome can only be read
	 * afterwards from its own state and error code. A null list throws.
	 */
	@Override
	public void startBatchDownloadTask(List<DownloadTask> downloadTasks) {
		for(DownloadTask d : downloadTasks){
			doDownloadTask(d);
		}		
	}

	/**
	 * 创建下载任务
	 */
	@Override
	public int doDownloadTask(DownloadTask r) {		
		// The 13 is never returned: every path below either returns a validation code or the
		// result of a create or resume call.
		int errorCode = 13;
		HiLog.d("DownloadThread", "do DownloadThread: " + r.getState().toString());

		print("?????????appid:" + r.getAppId());
		print("?????????appName:" + r.getAppName());
		print("?????????appVersion:" + r.getAppVersion());
		print("?????????packageName:" + r.getAppPackName());
		print("?????????appSize:" + r.getAppSize());
		print("?????????iconUrl:" + r.getAppIconUrl());
		print("?????????savePath:" + r.getSavePath());
		print("?????????fileName:" + r.getFileName());
		// getSaveFile() must be non-null on entry, because it is dereferenced for logging before
		// any validation runs.
		print("?????????saveFile:" + r.getSaveFile().toString());
		print("?????????downloadUrl:" + r.getAppDownloadUrl());
		print("?????????downloadType:" + r.getDownloadType());
		print("?????????storeType:" + r.getStoreType());
		print("?????????genreInfo:" + r.getGenreInfo());		
		// Checks run in a fixed order and stop at the first failure, which marks the task FAILED
		// and stores the same code it returns. For example, a task with a valid name but an empty
		// package name and an empty URL gets NULLPACKNAME, not NULLDOWNLOADURL.
		if (r.getAppName() == null || r.getAppName().equals("")) {  	
			r.setState(DownloadContext.FAILED);  
			r.setErrorCode(DownloadTask.NULLAPPNAME);
			errorCode = DownloadTask.NULLAPPNAME;
			return errorCode;
		}	

		if (r.getAppPackName() == null || r.getAppPackName().equals("")) {
			r.setState(DownloadContext.FAILED);
			r.setErrorCode(DownloadTask.NULLPACKNAME);
			errorCode = DownloadTask.NULLPACKNAME;
			return errorCode;
		}

		if (r.getAppVersion() == null || r.getAppVersion().equals("")) {
			r.setState(DownloadContext.FAILED);
			r.setErrorCode(DownloadTask.NULLAPPVERSION);
			errorCode = DownloadTask.NULLAPPVERSION;
			return errorCode;
		}

		// Zero is rejected as well as negative sizes, so the later space checks always add a
		// positive appSize.
		if (r.getAppSize() <= 0) {
			r.setState(DownloadContext.FAILED);
			r.setErrorCode(DownloadTask.ERRORAPPSIZE);
			errorCode = DownloadTask.ERRORAPPSIZE;
			return errorCode;
		}

		if (r.getAppDownloadUrl() == null || r.getAppDownloadUrl().equals("")) {
			r.setState(DownloadContext.FAILED);
			r.setErrorCode(DownloadTask.NULLDOWNLOADURL);
			errorCode = DownloadTask.NULLDOWNLOADURL;
			return errorCode;
		}

		try{
			// The URL object is built only to reject malformed strings and is then dropped; the
			// download threads are built from the task, not from this object.
			new URL(r.getAppDownloadUrl());
		}catch(MalformedURLException e){
			e.printStackTrace();
			r.setState(DownloadContext.FAILED);
			r.setErrorCode(DownloadTask.ERRORDOWNLOADURL);
			errorCode = DownloadTask.ERRORDOWNLOADURL;
			return errorCode;
		}

		// An existing task matches on app id and version only. A repeated request for the same
		// pair therefore reuses the stored task instead of the new object r.
		DownloadTask existTask = getDownloadContext().getDownloadTaskByAppIdAndAppVer(r.getAppId(),r.getAppVersion());

		if(existTask!=null){
			// For a finished match the new request is only marked FINISHED before returning; r is
			// not added to the context or the database.
			if(existTask.getState() instanceof Finished){
				print("exist and is already finished downloading!");
				r.setState(DownloadContext.FINISHED);
				errorCode = DownloadTask.DOWNLOADFINISHED;
				return errorCode;
			}else{
				print("unfinished, resume its download process!");
				// An unfinished match is resumed through existTask. Fields in r that differ from
				// it, such as the URL or save path, do not take effect.
				if(getEnvironmentService().isSmartTVDevice()){
					errorCode = resumeDownloadTaskForSmartTV(existTask);
				}else{
					errorCode = resumeDownloadTask(existTask);
				}					
				return errorCode;
			}
		}else{
			print("??????********A whole new downloadTask!");
			if(getEnvironmentService().isSmartTVDevice()){
				errorCode = createDownloadTaskForSmartTV(r);
			}else{
				errorCode = createDownloadTask(r);
			}				
			return errorCode;
		}					
	}

	/**
	 * 创建SmartTV类型的下载任务
	 * @param downloadTask
	 */
	public int createDownloadTaskForSmartTV(DownloadTask downloadTask){

		// The 15 is never returned: each path reassigns errorCode before it returns.
		int errorCode = 15;

		// A createDate of 0 counts as unset, and only then is today's date stored, so a date
		// supplied by the caller is kept.
		if (downloadTask.getCreateDate() == 0) {
			downloadTask.setCreateDate(CalculateDate.today().getTime());
		}

		// checkDownloadFileSize has already set FAILED and NETWORKCONNECTERROR on the task, so the
		// code is read back from the task rather than set again here.
		if(!checkDownloadFileSize(downloadTask)){
			errorCode = downloadTask.getErrorCode();
			return errorCode;
		}else{
			long appSize = downloadTask.getAppSize();

			// The start is reported before any space check, so a task that later fails for lack of
			// space has still been reported as started.
			reportDownloadStart(downloadTask);

			boolean useSdcard = false;
			long flashAvailableStorageSpace = getEnvironmentService().getAndroidDataAvailableMemorySize();
			print("?????????**********/data/data left availableStorageSpace size:" + flashAvailableStorageSpace);
			long flashLeftStorageSpace = getEnvironmentService().getAndroidDataStorageLeftSize();
			print("?????????***********/data/data should left space:" + flashLeftStorageSpace);
			// Internal storage must keep its reserve free after the download, so it is rejected
			// when available <= reserve + appSize. For example, 200 MB available, a 50 MB reserve
			// and a 150 MB app give 200 <= 200, and the SD card is tried even though the sizes
			// match exactly.
			if(flashAvailableStorageSpace<=(flashLeftStorageSpace + appSize)){
				print("Flash(/data/data) left space is not enough for download application! Check SDCard...");
				if(!EnvironmentService.externalMemoryAvailable()){
					print("/data/data left space is not enough for download application, And Sdcard not Exist!!!");
					downloadTask.setState(DownloadContext.FAILED);
					downloadTask.setErrorCode(DownloadTask.FLASHNOTENOUGHANDNOSDCARD);
					errorCode = DownloadTask.FLASHNOTENOUGHANDNOSDCARD;
					return errorCode;
				}else{
					long sdcardAvailableStorageSpace = getEnvironmentService().getMntSdcardAvailableMemorySize();
					print("?????????**********/mnt/sdcard left availableStorageSpace size:" + sdcardAvailableStorageSpace);
					long sdcardLeftStorageSpace = getEnvironmentService().getMntSdcardStorageLeftSize();
					print("?????????***********/mnt/sdcard should left space:" + sdcardLeftStorageSpace);
					// The SD card is tested by the same rule against its own reserve.
					// FLASHANDSDCARDNOTENOUGH is returned only when both locations fail.
					if(sdcardAvailableStorageSpace<=(sdcardLeftStorageSpace + appSize)){
						print("/data/data left space is not enough for download application, And Sdcard space is not enough too!!!");
						downloadTask.setState(DownloadContext.FAILED);
						downloadTask.setErrorCode(DownloadTask.FLASHANDSDCARDNOTENOUGH);
						errorCode = DownloadTask.FLASHANDSDCARDNOTENOUGH;
						return errorCode;
					}else{
						useSdcard = true;
					}
				}					
			}else{
				useSdcard = false;
			}

			if(!useSdcard){
				// On internal storage only the directory is set here. saveFile is assigned after
				// the database insert, at the moment the empty file is created.
				downloadTask.setSavePath(getContext().getFilesDir().toString());						
				print("**********Application will be Downloaded To Flash, path:" + downloadTask.getSavePath() +"!");					
			}else{
				String downloadPath = getEnvironmentService().getAppDownloadPathInSdcard();
				if (downloadPath == null || downloadPath.equals("")) {
					print("Cannot get appDownload path in /mnt/sdcard !");
					downloadTask.setState(DownloadContext.FAILED);
					downloadTask.setErrorCode(DownloadTask.APPDOWNLOADPATHERROR);
					errorCode = DownloadTask.APPDOWNLOADPATHERROR;
					return errorCode;
				} else {
					downloadTask.setSavePath(downloadPath);
					// On the SD card saveFile is set straight away and the directory is created if
					// it is missing. No empty file is created on this path.
					downloadTask.setSaveFile(new File(downloadTask.getSavePath() + File.separator + downloadTask.getFileName()));

					print("**********Application will be Downloaded To /mnt/sdcard, path:" + downloadTask.getSavePath() +"!");					

					File appDownloadPathDir = new File(downloadPath);	
					if (!appDownloadPathDir.exists()) {
						appDownloadPathDir.mkdirs();
						print("create download path in /mnt/sdcard:" + downloadPath + " succ!");
					} else {
						print("App download Path is exist in /mnt/sdcard, no use to create dir!");
					}		
				}					
			}

			// The state becomes DOWNLOADING before the insert, so the task is inserted as
			// downloading. The failure paths below switch it to FAILED in memory.
			downloadTask.setState(DownloadContext.DOWNLOADING);
			//向数据库中插入数据
			int insertId = insertDownloadTaskAndDownloadingThreads(downloadTask);			
			// When the insert reports failure the task is neither added to the context nor
			// started.
			if (insertId==1) {
				print("Database Error, Cannot insert DownloadTask record!");		
				downloadTask.setState(DownloadContext.FAILED);
				downloadTask.setErrorCode(DownloadTask.DATABASEERROR);
				errorCode = DownloadTask.DATABASEERROR;
				return errorCode;
			}else{
				print("_____insert downloadTask&downloadingThreads into db succ, downloadTaskId:" + downloadTask.getTaskId());
				print("______downloadTask(id:"+ downloadTask.getTaskId() + ",name:" + downloadTask.getAppName()
						+ ")'s partList size is:" + downloadTask.getParts().size());

				// The task enters the context before its file is created and its threads are
				// queued. A failure below therefore leaves it in the context in the FAILED state.
				getDownloadContext().addDownloadTask(downloadTask);

				//只有Flash条件下才事先创建空文件
				if(!useSdcard){
					try{
						// openFileOutput(...).close() creates or truncates an empty file in the
						// app's private files directory, and getFileStreamPath returns that File.
						// MODE_WORLD_READABLE lets other apps read it.
						getContext().openFileOutput(downloadTask.getFileName(),Context.MODE_WORLD_READABLE).close();
						downloadTask.setSaveFile(getContext().getFileStreamPath(downloadTask.getFileName()));							
						Log.i(TAG, "***!!!create downloadTask RW File, file path:" + downloadTask.getSaveFile().getAbsolutePath() +" for AppName:"+ downloadTask.getAppName());
					}catch(Exception e){
						e.printStackTrace();
						print("*******!!!!!!!!!!Create RW File in data/packName/files Exception:" + e.toString()
								+";  AppName:" + downloadTask.getAppName());
						downloadTask.setState(DownloadContext.FAILED);
						downloadTask.setErrorCode(DownloadTask.LOCALFILEERROR);
						if(downloadTask.getSaveFile().exists()){
							downloadTask.getSaveFile().delete();
						}
						return DownloadTask.LOCALFILEERROR;
					}						
				}

				//启动下载线程		
				try{
					// One DownloadThread is created per thread slot, bound to the part at the same
					// index. The parts list must hold at least getThreadSize() entries; otherwise
					// the index error falls into the generic catch below and is recorded as error
					// 3.
					for(int i=0;i<downloadTask.getThreadSize();i++){
						print("启动线程" + (i+1) + "执行应用下载！");
						DownloadThread downloadThread = new DownloadThread(this, downloadTask, downloadTask.getParts().get(i));
						//开始线程,加入到线程池等待执行
						addDownloadThread(downloadThread);
					}
					errorCode = DownloadTask.EXECSUCC;
				}catch(MalformedURLException e){
					e.printStackTrace();
					print(e.toString());
					downloadTask.setState(DownloadContext.FAILED);
					downloadTask.setErrorCode(DownloadTask.ERRORDOWNLOADURL);
					updateDownloadStatus(downloadTask.getTaskId(), downloadTask.getState().getStateValue(), downloadTask.getErrorCode(), null);
					print("_____update downloadTask error status in db succ!");
					errorCode = DownloadTask.ERRORDOWNLOADURL;
					return errorCode;
				}catch(Exception e){
					e.printStackTrace();
					print(e.toString());
					downloadTask.setState(DownloadContext.FAILED);
					downloadTask.setErrorCode(3);
					updateDownloadStatus(downloadTask.getTaskId(), downloadTask.getState().getStateValue(), downloadTask.getErrorCode(), null);
					print("_____update downloadTask error status in db succ!");
					errorCode = 3;
					return errorCode;
				}		
			}				
		}					
		// Reached only after all threads were queued, so the value here is EXECSUCC.
		return errorCode;
	}	

	/**
	 * 创建非SmartTV类型的下载任务
	 */
	@Override
	public int createDownloadTask(DownloadTask downloadTask) {
		// The 5 is never returned; every path sets errorCode before it returns.
		int errorCode = 5;

		if (downloadTask.getCreateDate() == 0) {
			downloadTask.setCreateDate(CalculateDate.today().getTime());
		}

		long appSize = downloadTask.getAppSize();

		// The size check from doDownloadTask is repeated so that a direct call still rejects a
		// zero or negative size. Here it is reported as NETWORKCONNECTERROR, not ERRORAPPSIZE.
		if(appSize<=0){
			print("Cannot get target application's file size! network error!");
			downloadTask.setState(DownloadContext.FAILED);
			downloadTask.setErrorCode(DownloadTask.NETWORKCONNECTERROR);
			errorCode = DownloadTask.NETWORKCONNECTERROR;
			return errorCode;
		}

		reportDownloadStart(downloadTask);

		File downloadDir = null;
		// The environment chooses the target. External mode uses the caller's savePath as given
		// and only creates the directory, while data-files mode overwrites savePath with the app's
		// files directory.
		if(!getEnvironmentService().isDownloadToDataFiles()){//下载到外存
			print("********Not downloadToDataFiles Mode!!!!!!");
			if(!EnvironmentService.externalMemoryAvailable()){
				print("sd card not exist or cannot write data!");
				downloadTask.setState(DownloadContext.FAILED);
				downloadTask.setErrorCode(DownloadTask.SDCARDERROR);
				errorCode = DownloadTask.SDCARDERROR;
				return errorCode;
			}else{
				String filePathName = downloadTask.getSavePath();
				// In external mode savePath must come from the caller; unlike the SmartTV path,
				// this method never works it out.
				if (filePathName == null || filePathName.equals("")) {
					print("Cannot get appDownload path!");
					downloadTask.setState(DownloadContext.FAILED);
					downloadTask.setErrorCode(DownloadTask.APPDOWNLOADPATHERROR);
					errorCode = DownloadTask.APPDOWNLOADPATHERROR;
					return errorCode;
				} else {
					print(" save file path: " + filePathName);
					downloadDir = new File(filePathName);	
					if (!downloadDir.exists()) {
						downloadDir.mkdirs();
						print("create download path:" + filePathName + " succ!");
					} else {
						print("File download Path is exist, no use to create dir!");
					}		
				}
			}		
		}else{//下载到内存(Android/data/data/包名/files)
			print("**********Download To DataFiles Mode!");
			downloadDir = getContext().getFilesDir();
			downloadTask.setSavePath(downloadDir.toString());
		}

		print("?????????**********download app file size:" + appSize);
		long availableStorageSpace = getEnvironmentService().getAvailableStorageSizeForAppDownload();
		print("?????????**********Device storage left availableStorageSpace size:" + availableStorageSpace);

		long leftStorageSpace = getEnvironmentService().getAppDownloadStorageLeftSize();
		print("?????????***********Device storage should left space:" + leftStorageSpace);
		//剩余存储空间判断
		if(availableStorageSpace<=leftStorageSpace+appSize){
			print("Device storage left space is not enough for download application!");
			downloadTask.setState(DownloadContext.FAILED);
			downloadTask.setErrorCode(DownloadTask.NOLEFTSPACE);
			errorCode = DownloadTask.NOLEFTSPACE;
			return errorCode;
		}else{
			// A second limit caps the download directory itself: the room left is its maximum size
			// minus the bytes already in it. For example, a 1000 MB maximum with 700 MB used
			// leaves 300 MB, and a 250 MB app with a 60 MB directory reserve needs more than 310
			// MB, so it is rejected.
			long downloadDirTotalSize = getEnvironmentService().getAppDownloadDirMaxSize();
			print("******!!!Download dir total size is:" + downloadDirTotalSize);
			long downloadDirUsedSize = FileUtil.getFileSizeInDir(downloadDir);
			print("******!!!Download dir used size is :" + downloadDirUsedSize);
			long downloadDirLeftSize = downloadDirTotalSize - downloadDirUsedSize;
			print("******!!!Download dir left space: " + downloadDirLeftSize);
			if(downloadDirLeftSize<=appSize+getEnvironmentService().getAppDownloadDirLeftSize()){
				print("Download dir left space is not enough for download application!");
				downloadTask.setState(DownloadContext.FAILED);
				downloadTask.setErrorCode(DownloadTask.NODOWNLOADLEFTSPACE);
				errorCode = DownloadTask.NODOWNLOADLEFTSPACE;
				return errorCode;
			}else{
				downloadTask.setState(DownloadContext.DOWNLOADING);
				int insertId = insertDownloadTaskAndDownloadingThreads(downloadTask);	
				if (insertId==1) {
					print("Database Error, Cannot insert DownloadTask record!");		
					downloadTask.setState(DownloadContext.FAILED);
					downloadTask.setErrorCode(DownloadTask.DATABASEERROR);
					errorCode = DownloadTask.DATABASEERROR;
					return errorCode;
				}else{
					//数据库插入完成，将该downloadTask列入ctx中
					print("_____insert downloadTask&downloadingThreads into db succ, downloadTaskId:" + downloadTask.getTaskId());
					print("______downloadTask(id:"+ downloadTask.getTaskId() + ",name:" + downloadTask.getAppName()
							+ ")'s partList size is:" + downloadTask.getParts().size());
					getDownloadContext().addDownloadTask(downloadTask);				
					//建立空文件:仅对data/data/packName/files执行空文件创建
					if(getEnvironmentService().isDownloadToDataFiles()){
						try{
							getContext().openFileOutput(downloadTask.getFileName(),Context.MODE_WORLD_READABLE).close();
							downloadTask.setSaveFile(getContext().getFileStreamPath(downloadTask.getFileName()));							
							Log.i(TAG, "***!!!create downloadTask RW File, file path:" + downloadTask.getSaveFile().getAbsolutePath() +" for AppName:"+ downloadTask.getAppName());
						}catch(Exception e){
							e.printStackTrace();
							print("*******!!!!!!!!!!Create RW File in data/packName/files Exception:" + e.toString()
									+";  AppName:" + downloadTask.getAppName());
							downloadTask.setState(DownloadContext.FAILED);
							downloadTask.setErrorCode(DownloadTask.LOCALFILEERROR);
							if(downloadTask.getSaveFile().exists()){
								downloadTask.getSaveFile().delete();
							}
							return DownloadTask.LOCALFILEERROR;
						}						
					}

					//启动下载线程
					try{
						// Threads are started, and their failures handled, the same way as in
						// createDownloadTaskForSmartTV.
						for(int i=0;i<downloadTask.getThreadSize();i++){
							print("启动线程" + (i+1) + "执行应用下载！");
							DownloadThread downloadThread = new DownloadThread(this, downloadTask, downloadTask.getParts().get(i));
							//开始线程,加入到线程池等待执行
							addDownloadThread(downloadThread);
						}
						errorCode = DownloadTask.EXECSUCC;
					}catch(MalformedURLException e){
						e.printStackTrace();
						print(e.toString());
						downloadTask.setState(DownloadContext.FAILED);
						downloadTask.setErrorCode(DownloadTask.ERRORDOWNLOADURL);
						updateDownloadStatus(downloadTask.getTaskId(), downloadTask.getState().getStateValue(), downloadTask.getErrorCode(), null);
						print("_____update downloadTask error status in db succ!");	
						errorCode = DownloadTask.ERRORDOWNLOADURL;
						return errorCode;
					}catch(Exception e){
						e.printStackTrace();
						print(e.toString());
						downloadTask.setState(DownloadContext.FAILED);
						downloadTask.setErrorCode(3);
						updateDownloadStatus(downloadTask.getTaskId(), downloadTask.getState().getStateValue(), downloadTask.getErrorCode(), null);
						print("_____update downloadTask error status in db succ!");	
						errorCode = 3;
						return errorCode;
					}		
				}
			}
		}	

		return errorCode;
	}

	/**
	 * File deletion goes to the pool's separate file-delete queue, so delete and cancel calls can
	 * return before the files are gone.
	 */
	private void addFileDeleteThread(FileDeleteThread t) {
		DownloadThreadPool.addFileDeleteTask(t);
	}

	/**
	 * The thread is only queued here; when it runs is up to DownloadThreadPool.
	 */
	private void addDownloadThread(DownloadThread thread){
		DownloadThreadPool.addTask(thread);
	}

	@Override
	public void startAllDownloadTask(){
		// Only paused and failed tasks are resumed, and each resume would return early for
		// Downloading or Finished anyway. Return codes are discarded, so individual failures show
		// only in each task's state.
		List<DownloadTask> pauseAndFailTasks = getDownloadContext().getPauseAndFailedTasks();
		if(getEnvironmentService().isSmartTVDevice()){
			for(DownloadTask d : pauseAndFailTasks){
				resumeDownloadTaskForSmartTV(d);
			}
		}else{
			for(DownloadTask d : pauseAndFailTasks){
				resumeDownloadTask(d);
			}
		}			
	}

	/**
	 * 重新启动该下载任务
	 * @param r 待重启的下载任务
	 */
	@Override
	public int resumeDownloadTask(DownloadTask r) {
		// Tasks that are already downloading or finished return EXECSUCC with nothing done, which
		// stops a second resume from queuing duplicate threads for the same parts.
		int errorCode = DownloadTask.EXECSUCC;
		if(r.getState() instanceof Downloading
				||(r.getState() instanceof Finished)){
			return errorCode;
		}

		print("?????????GoInto resumeDownloadTask(For PAD,SmartPhone And Hit1000!!!)");

		// The resume is reported before any check, so it is reported even when a check below
		// fails.
		reportDownloadResume(r);

		long appSize = r.getAppSize();

		// Records whether the bytes on disk can be used. True means continue from the stored
		// parts; false means delete the file and download again from byte 0.
		boolean downloadFileExist = true;

		File downloadDir = null;

		if(!getEnvironmentService().isDownloadToDataFiles()){
			if(!EnvironmentService.externalMemoryAvailable()){
				print("sd card not exist or cannot write data!");
				r.setState(DownloadContext.FAILED);
				r.setErrorCode(DownloadTask.SDCARDERROR);
				errorCode = DownloadTask.SDCARDERROR;
				return errorCode;
			}else{
				String filePathName = r.getSavePath();
				if (filePathName == null || filePathName.equals("")) {
					print("Cannot get sdcard directory path!");
					r.setState(DownloadContext.FAILED);
					r.setErrorCode(DownloadTask.APPDOWNLOADPATHERROR);
					errorCode = DownloadTask.APPDOWNLOADPATHERROR;
					return errorCode;
				} else {
					downloadDir = new File(filePathName);

					if (!downloadDir.exists()) {
						downloadDir.mkdirs();
						// If the directory is missing, a task that had downloaded nothing loses
						// nothing and can simply start. Any recorded progress is gone, though, so
						// such a task must be downloaded again.
						if(r.getDownloadSize()==0){
							downloadFileExist = true;
							print("Download Path not exist, But app("+ r.getAppName() +") hasn't downloaded, so isDownloadFileExist= true!");
						}else{
							downloadFileExist = false;
							print("Download Path not exist, And app("+ r.getAppName() +") has downloaded, so isDownloadFileExist=false!");
						}
					} else {
						if(!r.getSaveFile().exists()){
							if(r.getDownloadSize()==0){
								print("Download File is not exist, But app("+ r.getAppName() +") hasn't downloaded, isDownloadFileExist=true!");
								downloadFileExist = true;
							}else{
								print("Download File is not exist, But app("+ r.getAppName() +") has downloaded, isDownloadFileExist=false!");
								downloadFileExist = false;
							}
						}else{
							print("_________Already download size(real size):"+ r.getSaveFile().length());								
							print("_________Already download size(count by currentLength):"+ r.getDownloadSize());

							// A file shorter than the recorded downloaded size cannot hold all of
							// that progress, so it is treated as unusable. For example, 3 MB on
							// disk against 5 MB recorded fails; 5 MB or more passes.
							if(r.getSaveFile().length()<r.getDownloadSize()){
								downloadFileExist = false;
								print("Download File length error, isDownloadFileExist set to false!");
							}else{
								downloadFileExist = true;
								print("Download File right, isDownloadFileExist set to true!");
							}	
						}
					}
				}
			}
		}else{
			// In data-files mode savePath and saveFile are always reset to the app's files
			// directory, so a task stored with another path is redirected there before the file is
			// checked.
			downloadDir = getContext().getFilesDir();


			r.setSavePath(getContext().getFilesDir().toString());
			r.setSaveFile(new File(r.getSavePath() + File.separator + r.getFileName()));				
			print("******!!!!!!!Resume download process: change downloadTask(name:"+ r.getAppName() +") File path to:" + r.getSaveFile().toString());

			if(!r.getSaveFile().exists()){
				if(r.getDownloadSize()==0){
					print("Download File is not exist, But app("+ r.getAppName() +") hasn't downloaded, isDownloadFileExist=true!");
					downloadFileExist = true;
				}else{
					print("Download File is not exist, But app("+ r.getAppName() +") has downloaded, isDownloadFileExist=false!");
					downloadFileExist = false;
				}
			}else{
				print("_________Already download size(real size):"+ r.getSaveFile().length());								
				print("_________Already download size(count by currentLength):"+ r.getDownloadSize());

				if(r.getSaveFile().length()<r.getDownloadSize()){
					downloadFileExist = false;
					print("Download File length error, isDownloadFileExist set to false!");
				}else{
					downloadFileExist = true;
					print("Download File right, isDownloadFileExist set to true!");
				}	
			}	
		}

		if(downloadFileExist){
			// Only the missing bytes need space: resumeFileSize = appSize - bytes on disk. For
			// example, a 20 MB app with 8 MB on disk needs 12 MB beyond the reserve. A missing
			// file has length 0, so the full appSize is needed.
			long resumeFileSize = appSize - r.getSaveFile().length();
			print("******!!!Resume download Filesize: " + resumeFileSize);

			long availableStorageSpace = getEnvironmentService().getAvailableStorageSizeForAppDownload();
			print("?????????**********Device storage left availableStorageSpace size:" + availableStorageSpace);
			long leftStorageSpace = getEnvironmentService().getAppDownloadStorageLeftSize();
			print("?????????**********Device storage should left space:" + leftStorageSpace);

			if(availableStorageSpace<=leftStorageSpace+resumeFileSize){
				print("Device storage left space is not enough for resume download application!");
				r.setState(DownloadContext.FAILED);
				r.setErrorCode(DownloadTask.NOLEFTSPACE);
				errorCode = DownloadTask.NOLEFTSPACE;
				return errorCode;
			}else{
				long downloadDirTotalSize = getEnvironmentService().getAppDownloadDirMaxSize();
				print("******!!!Download dir total size is:" + downloadDirTotalSize);
				long downloadDirUsedSize = FileUtil.getFileSizeInDir(downloadDir);
				print("******!!!Download dir used size is :" + downloadDirUsedSize);
				long downloadDirLeftSize = downloadDirTotalSize -  downloadDirUsedSize;
				print("******!!!Download dir left space: " + downloadDirLeftSize);				
				if(downloadDirLeftSize<=resumeFileSize+getEnvironmentService().getAppDownloadDirLeftSize()){
					print("Download dir left space is not enough for resume download application!");
					r.setState(DownloadContext.FAILED);
					r.setErrorCode(DownloadTask.NODOWNLOADLEFTSPACE);
					errorCode = DownloadTask.NODOWNLOADLEFTSPACE;
					return errorCode;
				}				

				print("---------DownloadTask(appName:"+ r.getAppName() +") state:" + r.getState().getStateValue());
				r.setState(DownloadContext.DOWNLOADING);
				print("----------part Num:" + r.getParts().size());
				print("----------download size:" + r.getDownloadSize());

				// The file can be missing here only if nothing had been downloaded. In data-files
				// mode an empty file is recreated; in external mode the threads are queued without
				// one.
				if(!r.getSaveFile().exists()){
					if(getEnvironmentService().isDownloadToDataFiles()){
						try{
							getContext().openFileOutput(r.getFileName(),Context.MODE_WORLD_READABLE).close();
							r.setSaveFile(getContext().getFileStreamPath(r.getFileName()));							
							Log.i(TAG, "***!!!create downloadTask RW File, file path:" + r.getSaveFile().getAbsolutePath() +" for AppName:"+ r.getAppName());
						}catch(Exception e){
							e.printStackTrace();
							print("*******!!!!!!!!!!Create RW File in data/packName/files Exception:" + e.toString()
									+";  AppName:" + r.getAppName());
							r.setState(DownloadContext.FAILED);
							r.setErrorCode(DownloadTask.LOCALFILEERROR);
							return DownloadTask.LOCALFILEERROR;
						}	
					}
				}

				//依据每个part启动线程进行下载
				try{
					// Threads are built from the existing parts, which keep their recorded current
					// lengths; this path does not rebuild the parts.
					for(int i=0;i<r.getParts().size();i++){
						Part p = r.getParts().get(i);
						DownloadThread downloadThread = new DownloadThread(this, r, p);
						//开始线程,加入到线程池等待执行
						addDownloadThread(downloadThread);
					}
					print("");
					print("");
					errorCode = DownloadTask.EXECSUCC;
				}catch(MalformedURLException e){
					e.printStackTrace();
					print(e.toString());
					r.setState(DownloadContext.FAILED);
					r.setErrorCode(DownloadTask.ERRORDOWNLOADURL);
					updateDownloadStatus(r.getTaskId(), r.getState().getStateValue(), r.getErrorCode(), null);
					print("_____update downloadTask error status in db succ!");
					errorCode = DownloadTask.ERRORDOWNLOADURL;
					return errorCode;
				}catch(Exception e){
					e.printStackTrace();
					print(e.toString());
					r.setState(DownloadContext.FAILED);
					r.setErrorCode(3);
					updateDownloadStatus(r.getTaskId(), r.getState().getStateValue(), r.getErrorCode(), null);
					print("_____update downloadTask error status in db succ!");
					errorCode = 3;
					return errorCode;
				}	
			}
		}else{
			// The re-download path uses the same appSize-minus-file-length figure for its space
			// checks as the continue path above.
			long resumeFileSize = appSize - r.getSaveFile().length();
			print("******!!!Resume download Filesize: " + resumeFileSize);

			long availableStorageSpace = getEnvironmentService().getAvailableStorageSizeForAppDownload();
			print("?????????**********Device storage left availableStorageSpace size:" + availableStorageSpace);

			long leftStorageSpace = getEnvironmentService().getAppDownloadStorageLeftSize();

			if(availableStorageSpace<=leftStorageSpace+resumeFileSize){
				print("Device storage left space is not enough for resume download application!");
				r.setState(DownloadContext.FAILED);
				r.setErrorCode(DownloadTask.NOLEFTSPACE);
				errorCode = DownloadTask.NOLEFTSPACE;
				return errorCode;
			}else{
				long downloadDirTotalSize = getEnvironmentService().getAppDownloadDirMaxSize();
				print("******!!!Download dir total size is:" + downloadDirTotalSize);
				long downloadDirUsedSize = FileUtil.getFileSizeInDir(downloadDir);
				print("******!!!Download dir used size is :" + downloadDirUsedSize);
				long downloadDirLeftSize = downloadDirTotalSize -  downloadDirUsedSize;
				print("******!!!Download dir left space: " + downloadDirLeftSize);					

				if(downloadDirLeftSize<=resumeFileSize+getEnvironmentService().getAppDownloadDirLeftSize()){
					print("Download dir left space is not enough for resume download(download again) application!");
					r.setState(DownloadContext.FAILED);
					r.setErrorCode(DownloadTask.NODOWNLOADLEFTSPACE);
					errorCode = DownloadTask.NODOWNLOADLEFTSPACE;
					return errorCode;
				}

				print("_______________resume download execute!!!");
				//删除文件
				if(FileUtil.deleteDownloadFileWithResult(r.getSaveFile())){//返回文件删除是否成功的信息
					print("________Delete exist application file first succ!");

					//更新下载状态
					r.setState(DownloadContext.DOWNLOADING);	
					print("________Update downloadTask's status to Downloading!");

					//保留原DownloadTask的savePath,filePath等不变
					//清空原Part列表
					r.getParts().clear();
					print("_________Clear current r.getParts()!");

					//删除DB表中downloadingThread
					deleteDownloadingThreadByTaskId(r.getTaskId());
					print("__________Delete current downloadTask's downloadingThread!"); 
					//创建空的下载文件
					if(getEnvironmentService().isDownloadToDataFiles()){
						try{
							getContext().openFileOutput(r.getFileName(),Context.MODE_WORLD_READABLE).close();        
							r.setSaveFile(getContext().getFileStreamPath(r.getFileName()));
							Log.i(TAG, "***!!!create downloadTask RW File, file path:" + r.getSaveFile().getAbsolutePath() +" for AppName:"+ r.getAppName());
						}catch(Exception e){
							e.printStackTrace();
							print("*******!!!!!!!!!!Create RW File in data/packName/files Exception:" + e.toString()
									+";  AppName:" + r.getAppName());
							r.setState(DownloadContext.FAILED);
							r.setErrorCode(DownloadTask.LOCALFILEERROR);
							return DownloadTask.LOCALFILEERROR;
						}						
					}

					//向数据Part插入该task new Parts
					long partSize = appSize / r.getThreadSize() +1;
					for(int i=0;i<r.getThreadSize();i++){
						long partBegin = i * partSize;
						long partLength = partSize;
						//最后一段长度随实际长度减小
						if(i==r.getThreadSize()-1){
							partLength = appSize - i * partSize;
						}
						Part p =new Part(partBegin,partLength,0,r.getTaskId(),i+1);
						r.getParts().add(p);  
					}
					print("______reCreate downloadTask's partList, part list size:" + r.getParts().size());

					//再向数据库中插入该task对应的线程数据
					insertDownloadingThread(r);	
					print("_____insert downloadingThread into db succ!");
					//启动下载线程
					try{
						for(int i=0;i<r.getParts().size();i++){
							Part p = r.getParts().get(i);
							DownloadThread downloadThread = new DownloadThread(this, r, p);
							//开始线程,加入到线程池等待执行
							addDownloadThread(downloadThread);
						}
						print("");
						print("");
						errorCode = DownloadTask.EXECSUCC;
					}catch(MalformedURLException e){
						e.printStackTrace();
						print(e.toString());
						r.setState(DownloadContext.FAILED);
						r.setErrorCode(DownloadTask.ERRORDOWNLOADURL);
						updateDownloadStatus(r.getTaskId(), r.getState().getStateValue(), r.getErrorCode(), null);
						print("_____update downloadTask error status in db succ!");
						errorCode = DownloadTask.ERRORDOWNLOADURL;
						return errorCode;
					}catch(Exception e){
						e.printStackTrace();
						print(e.toString());
						r.setState(DownloadContext.FAILED);
						r.setErrorCode(3);
						updateDownloadStatus(r.getTaskId(), r.getState().getStateValue(), r.getErrorCode(), null);
						print("_____update downloadTask error status in db succ!");
						errorCode = 3;
						return errorCode;
					}					
				}else{
					print("Delete exist downloadFile failed for resume download(download again) application!");
					//system error
					r.setState(DownloadContext.FAILED);
					r.setErrorCode(DownloadTask.LOCALFILEERROR);
					errorCode = DownloadTask.LOCALFILEERROR;
					return errorCode;
				}
			}
		}	
		return errorCode;
	}

	/**
	 * 重新启动该下载任务(SmartTV)
	 * @param r 待重启的下载任务
	 */
	public int resumeDownloadTaskForSmartTV(DownloadTask r) {
		// As in resumeDownloadTask, a task that is already downloading or finished returns
		// EXECSUCC untouched, so no duplicate threads are queued.
		int errorCode = DownloadTask.EXECSUCC;
		if(r.getState() instanceof Downloading
				||(r.getState() instanceof Finished)){
			return errorCode;
		}

		print("?????????GoInto resumeDownloadTask(For SmartTV!!!!!!!!!!!)");

		reportDownloadResume(r);

		long appSize = r.getAppSize();

		boolean downloadFileExist = true;

		// The stored savePath decides the mode. The branches below treat 1 as the SD card and 0 as
		// the app's files directory; any other value fails with EXISTAPPDOWNLOADPATHERROR before
		// anything is changed.
		int getDownloadTypeValue = FileUtil.getAppDownloadMode(r.getSavePath());
		if(getDownloadTypeValue!=0 && getDownloadTypeValue!=1){//错误的
			print("Exist Apppilication's Download Path Error! Neither Flash Nor SDCard!");
			r.setState(DownloadContext.FAILED);
			r.setErrorCode(DownloadTask.EXISTAPPDOWNLOADPATHERROR);
			errorCode = DownloadTask.EXISTAPPDOWNLOADPATHERROR;
			return errorCode;
		}else{//正确的
			print("Exist Application(" + r.getAppName()+ ") 's savePath:" + r.getSavePath() +", DownloadType:" + getDownloadTypeValue);

			//是否有SDCard存在
			boolean sdcardExist = EnvironmentService.externalMemoryAvailable();

			if(getDownloadTypeValue==1){//SDCard->SDCard
				// Without a card, a task with no progress is still usable, but any recorded
				// progress is lost. Because the SD-card figures then stay at their defaults, the
				// space checks below fall through to internal storage.
				if(!sdcardExist){
					if(r.getDownloadSize()==0){
						downloadFileExist = true;
						print("SDCard not exist, But app("+ r.getAppName() +") hasn't downloaded, so isDownloadFileExist= true!");
					}else{
						downloadFileExist = false;
						print("SDCard not exist, And app("+ r.getAppName() +") has downloaded, so isDownloadFileExist=false!");
					}
				}else{
					String filePathName = r.getSavePath();
					File downloadDir = new File(filePathName);
					if (!downloadDir.exists()) {
						downloadDir.mkdirs();
						if(r.getDownloadSize()==0){
							downloadFileExist = true;
							print("Download Path not exist, But app("+ r.getAppName() +") hasn't downloaded, so isDownloadFileExist= true!");
						}else{
							downloadFileExist = false;
							print("Download Path not exist, And app("+ r.getAppName() +") has downloaded, so isDownloadFileExist=false!");
						}
					} else {
						if(!r.getSaveFile().exists()){
							if(r.getDownloadSize()==0){
								print("Download File is not exist, But app("+ r.getAppName() +") hasn't downloaded, isDownloadFileExist=true!");
								downloadFileExist = true;
							}else{
								print("Download File is not exist, But app("+ r.getAppName() +") has downloaded, isDownloadFileExist=false!");
								downloadFileExist = false;
							}
						}else{
							print("_________Already download size(real size):"+ r.getSaveFile().length());								
							print("_________Already download size(count by currentLength):"+ r.getDownloadSize());

							if(r.getSaveFile().length()<r.getDownloadSize()){
								downloadFileExist = false;
								print("Download File length error, isDownloadFileExist set to false!");
							}else{
								downloadFileExist = true;
								print("Download File right, isDownloadFileExist set to true!");
							}	
						}
					}
				}				
			}else{//getDownloadTypeValue==0,Flash-->Flash
				getContext().getFilesDir();
				// Flash tasks are always redirected to the current files directory before the file
				// is checked, as in the data-files branch of resumeDownloadTask.
				r.setSavePath(getContext().getFilesDir().toString());
				r.setSaveFile(new File(r.getSavePath() + File.separator + r.getFileName()));				
				print("******!!!!!!!Resume download process: change downloadTask(name:"+ r.getAppName() +") File path to:" + r.getSaveFile().toString());

				if(!r.getSaveFile().exists()){
					if(r.getDownloadSize()==0){
						print("Download File is not exist, But app("+ r.getAppName() +") hasn't downloaded, isDownloadFileExist=true!");
						downloadFileExist = true;
					}else{
						print("Download File is not exist, But app("+ r.getAppName() +") has downloaded, isDownloadFileExist=false!");
						downloadFileExist = false;
					}
				}else{
					print("_________Already download size(real size):"+ r.getSaveFile().length());								
					print("_________Already download size(count by currentLength):"+ r.getDownloadSize());

					if(r.getSaveFile().length()<r.getDownloadSize()){
						downloadFileExist = false;
						print("Download File length error, isDownloadFileExist set to false!");
					}else{
						downloadFileExist = true;
						print("Download File right, isDownloadFileExist set to true!");
					}	
				}
			}

			// Without a card the SD figures stay at 0 available and a 50 MB reserve. Every SD-card
			// test below (available <= needed + reserve) is then true for any non-negative size,
			// so the card is never chosen.
			long sdcardAvailableStorageSpace = 0;
			long sdcardLeftStorageSpace = 50*1024*1024;//50M

			long flashAvailableStorageSpace = getEnvironmentService().getAndroidDataAvailableMemorySize();
			print("????????flashAvailableStorageSpace:" + flashAvailableStorageSpace);
			long flashLeftStorageSpace = getEnvironmentService().getAndroidDataStorageLeftSize();
			print("????????flashLeftStorageSpace:" + flashLeftStorageSpace);

			if(sdcardExist){
				sdcardAvailableStorageSpace = getEnvironmentService().getMntSdcardAvailableMemorySize();
				sdcardLeftStorageSpace = getEnvironmentService().getMntSdcardStorageLeftSize();
			}
			print("????????sdcardAvailableStorageSpace:" + sdcardAvailableStorageSpace);
			print("????????sdcardLeftStorageSpace:" + sdcardLeftStorageSpace);

			if(downloadFileExist){
				long resumeFileSize = appSize - r.getSaveFile().length();
				print("******!!!Resume download Filesize: " + resumeFileSize);
				//SDCard
				if(getDownloadTypeValue==1){
					// If the card cannot take the remaining bytes, the task falls back to a full
					// download into internal storage. That check uses the whole appSize rather
					// than the remainder, because the partial file is discarded.
					if(sdcardAvailableStorageSpace<=(resumeFileSize + sdcardLeftStorageSpace)){
						print("SDCard left space is not enough for resume download application("+ r.getAppName()+ ")!");
						if(flashAvailableStorageSpace<=(r.getAppSize() + flashLeftStorageSpace)){
							print("Flash left space is not enough for reDownload Whole application("+ r.getAppName()+ ")!");
							r.setState(DownloadContext.FAILED);
							r.setErrorCode(DownloadTask.FLASHANDSDCARDNOTENOUGH);
							errorCode = DownloadTask.FLASHANDSDCARDNOTENOUGH;
							return errorCode;
						}else{
							print("Flash left space is enough for reDownload whole application("+ r.getAppName()+ "), reDownload App to Flash!");
							//删除之前部分下载的apk文件
							FileUtil.deleteDownloadFileWithResult(r.getSaveFile());
							//修改r'savePath
							r.setSavePath(getContext().getFilesDir().toString());
							r.setSaveFile(new File(r.getSavePath() + File.separator + r.getFileName()));
							//更新DB中存储路径
							updateDownloadTaskSavePath(r.getTaskId(), r.getSavePath());
							//清空原Part列表
							r.getParts().clear();
							print("_________Clear current r.getParts()!");
							//删除DB表中downloadingThread
							deleteDownloadingThreadByTaskId(r.getTaskId());
							print("__________Delete current downloadTask's downloadingThread!"); 
							//创建空的下载文件
							try{
								getContext().openFileOutput(r.getFileName(),Context.MODE_WORLD_READABLE).close();        
								r.setSaveFile(getContext().getFileStreamPath(r.getFileName()));
								Log.i(TAG, "***!!!create downloadTask RW File, file path:" + r.getSaveFile().getAbsolutePath() +" for AppName:"+ r.getAppName());
							}catch(Exception e){
								e.printStackTrace();
								print("*******!!!!!!!!!!Create RW File in data/packName/files Exception:" + e.toString()
										+";  AppName:" + r.getAppName());
								r.setState(DownloadContext.FAILED);
								r.setErrorCode(DownloadTask.LOCALFILEERROR);
								return DownloadTask.LOCALFILEERROR;
							}
							//向数据Part插入该task new Parts
							long partSize = appSize / r.getThreadSize() +1;
							for(int i=0;i<r.getThreadSize();i++){
								long partBegin = i * partSize;
								long partLength = partSize;
								//最后一段长度随实际长度减小
								if(i==r.getThreadSize()-1){
									partLength = appSize - i * partSize;
								}
								Part p =new Part(partBegin,partLength,0,r.getTaskId(),i+1);
								r.getParts().add(p);  
							}
							print("______reCreate downloadTask's partList, part list size:" + r.getParts().size());
							//再向数据库中插入该task对应的线程数据
							insertDownloadingThread(r);	
							print("_____insert downloadingThread into db succ!");
						}
					}else{
						// With enough room, the file and parts are kept, and the shared
						// thread-start code after these branches continues them.
						print("SDCard left space is enough for continue download application(" + r.getAppName()+ "), go on...!");
					}
				}else{//Flash	
					// In the mirror case, when internal storage cannot take the remainder, the
					// task moves to the SD-card path from the environment, checked against the
					// full appSize. No empty file is created on the card.
					if(flashAvailableStorageSpace<=(resumeFileSize + flashLeftStorageSpace)){
						print("Flash(/data/data) left space is not enough for resume download App("+ r.getAppName()+ ")!");
						if(sdcardAvailableStorageSpace<=(r.getAppSize() + sdcardLeftStorageSpace)){
							print("SDCard left space is not enough for reDownload Whole application("+ r.getAppName()+ ")!");
							r.setState(DownloadContext.FAILED);
							r.setErrorCode(DownloadTask.FLASHANDSDCARDNOTENOUGH);
							errorCode = DownloadTask.FLASHANDSDCARDNOTENOUGH;
							return errorCode;
						}else{
							print("SDCard left space is enough for reDownload whole application("+ r.getAppName()+ "), reDownload App to Flash!");
							FileUtil.deleteDownloadFileWithResult(r.getSaveFile());
							//修改r'savePath
							r.setSavePath(getEnvironmentService().getAppDownloadPathInSdcard());
							r.setSaveFile(new File(r.getSavePath() + File.separator + r.getFileName()));
							//更新DB中存储路径
							updateDownloadTaskSavePath(r.getTaskId(), r.getSavePath());
							//清空原Part列表
							r.getParts().clear();
							print("_________Clear current r.getParts()!");
							//删除DB表中downloadingThread
							deleteDownloadingThreadByTaskId(r.getTaskId());
							print("__________Delete current downloadTask's downloadingThread!"); 
							//向数据Part插入该task new Parts
							long partSize = appSize / r.getThreadSize() +1;
							for(int i=0;i<r.getThreadSize();i++){
								long partBegin = i * partSize;
								long partLength = partSize;
								//最后一段长度随实际长度减小
								if(i==r.getThreadSize()-1){
									partLength = appSize - i * partSize;
								}
								Part p =new Part(partBegin,partLength,0,r.getTaskId(),i+1);
								r.getParts().add(p);  
							}
							print("______reCreate downloadTask's partList, part list size:" + r.getParts().size());
							//再向数据库中插入该task对应的线程数据
							insertDownloadingThread(r);	
							print("_____insert downloadingThread into db succ!");
						}
					}else{//Flash
						print("Flash left space is enough for continue download application(" + r.getAppName()+ "), go on...!");
						// Continuing on internal storage only recreates the file when it is
						// missing, which on this path means nothing had been downloaded.
						if(!r.getSaveFile().exists()){
							try{
								getContext().openFileOutput(r.getFileName(),Context.MODE_WORLD_READABLE).close();        
								r.setSaveFile(getContext().getFileStreamPath(r.getFileName()));
								Log.i(TAG, "***!!!create downloadTask RW File, file path:" + r.getSaveFile().getAbsolutePath() +" for AppName:"+ r.getAppName());
							}catch(Exception e){
								e.printStackTrace();
								print("*******!!!!!!!!!!Create RW File in data/packName/files Exception:" + e.toString()
										+";  AppName:" + r.getAppName());
								r.setState(DownloadContext.FAILED);
								r.setErrorCode(DownloadTask.LOCALFILEERROR);
								return DownloadTask.LOCALFILEERROR;
							}	
						}
					}
				}	
			}else{//客户端下载文件不存在或不正确
				// The file on disk is unusable here, so every branch below that does not fail
				// rebuilds the parts for a download from byte 0, even when the task stays where it
				// is.
				long resumeFileSize = appSize - r.getSaveFile().length();
				print("******!!!Resume download Filesize: " + resumeFileSize);
				//SDCard 
				if(getDownloadTypeValue==1){
					if(sdcardAvailableStorageSpace<=(resumeFileSize + sdcardLeftStorageSpace)){
						print("SDCard left space is not enough for resume download application("+ r.getAppName()+ ")!");
						if(flashAvailableStorageSpace<=(r.getAppSize() + flashLeftStorageSpace)){
							print("Flash left space is not enough for reDownload Whole application("+ r.getAppName()+ ")!");
							r.setState(DownloadContext.FAILED);
							r.setErrorCode(DownloadTask.FLASHANDSDCARDNOTENOUGH);
							errorCode = DownloadTask.FLASHANDSDCARDNOTENOUGH;
							return errorCode;
						}else{
							print("Flash left space is enough for reDownload whole application("+ r.getAppName()+ "), reDownload App to Flash!");
							//删除之前部分下载的apk文件
							FileUtil.deleteDownloadFileWithResult(r.getSaveFile());
							//修改r'savePath
							r.setSavePath(getContext().getFilesDir().toString());
							r.setSaveFile(new File(r.getSavePath() + File.separator + r.getFileName()));
							//更新DB中存储路径
							updateDownloadTaskSavePath(r.getTaskId(), r.getSavePath());
							//清空原Part列表
							r.getParts().clear();
							print("_________Clear current r.getParts()!");
							//删除DB表中downloadingThread
							deleteDownloadingThreadByTaskId(r.getTaskId());
							print("__________Delete current downloadTask's downloadingThread!"); 
							//创建空的下载文件
							try{
								getContext().openFileOutput(r.getFileName(),Context.MODE_WORLD_READABLE).close();        
								r.setSaveFile(getContext().getFileStreamPath(r.getFileName()));
								Log.i(TAG, "***!!!create downloadTask RW File, file path:" + r.getSaveFile().getAbsolutePath() +" for AppName:"+ r.getAppName());
							}catch(Exception e){
								e.printStackTrace();
								print("*******!!!!!!!!!!Create RW File in data/packName/files Exception:" + e.toString()
										+";  AppName:" + r.getAppName());
								r.setState(DownloadContext.FAILED);
								r.setErrorCode(DownloadTask.LOCALFILEERROR);
								return DownloadTask.LOCALFILEERROR;
							}
							//向数据Part插入该task new Parts
							long partSize = appSize / r.getThreadSize() +1;
							for(int i=0;i<r.getThreadSize();i++){
								long partBegin = i * partSize;
								long partLength = partSize;
								//最后一段长度随实际长度减小
								if(i==r.getThreadSize()-1){
									partLength = appSize - i * partSize;
								}
								Part p =new Part(partBegin,partLength,0,r.getTaskId(),i+1);
								r.getParts().add(p);  
							}
							print("______reCreate downloadTask's partList, part list size:" + r.getParts().size());
							//再向数据库中插入该task对应的线程数据
							insertDownloadingThread(r);	
							print("_____insert downloadingThread into db succ!");
						}
					}else{
						// Staying on the card keeps savePath and saveFile. The bad file is deleted
						// and the parts are rebuilt, and the result of the deletion is not
						// checked.
						print("SDCard left space is enough for continue download application(" + r.getAppName()+ "), File Not Correct, ReDownload App in sdcard...!");
						FileUtil.deleteDownloadFileWithResult(r.getSaveFile());
						//保留原DownloadTask的savePath,filePath等不变
						//清空原Part列表
						r.getParts().clear();
						//删除DB表中downloadingThread
						deleteDownloadingThreadByTaskId(r.getTaskId());
						print("__________Delete current downloadTask's downloadingThread!"); 

						//向数据Part插入该task new Parts
						long partSize = appSize / r.getThreadSize() +1;
						for(int i=0;i<r.getThreadSize();i++){
							long partBegin = i * partSize;
							long partLength = partSize;
							//最后一段长度随实际长度减小
							if(i==r.getThreadSize()-1){
								partLength = appSize - i * partSize;
							}
							Part p =new Part(partBegin,partLength,0,r.getTaskId(),i+1);
							r.getParts().add(p);  
						}
						print("______reCreate downloadTask's partList, part list size:" + r.getParts().size());
						//再向数据库中插入该task对应的线程数据
						insertDownloadingThread(r);	
						print("_____insert downloadingThread into db succ!");
					}
				}else{//Flash-->Flash
					if(flashAvailableStorageSpace<=(resumeFileSize + flashLeftStorageSpace)){
						if(sdcardAvailableStorageSpace<=(r.getAppSize() + sdcardLeftStorageSpace)){
							print("SDCard left space is not enough for reDownload Whole application("+ r.getAppName()+ ")!");
							r.setState(DownloadContext.FAILED);
							r.setErrorCode(DownloadTask.FLASHANDSDCARDNOTENOUGH);
							errorCode = DownloadTask.FLASHANDSDCARDNOTENOUGH;
							return errorCode;
						}else{
							print("SDCard left space is enough for reDownload whole application("+ r.getAppName()+ "), reDownload App to Flash!");
							//删除之前部分下载的apk文件
							FileUtil.deleteDownloadFileWithResult(r.getSaveFile());
							//修改r'savePath
							r.setSavePath(getEnvironmentService().getAppDownloadPathInSdcard());
							r.setSaveFile(new File(r.getSavePath() + File.separator + r.getFileName()));
							//更新DB中存储路径
							updateDownloadTaskSavePath(r.getTaskId(), r.getSavePath());
							//清空原Part列表
							r.getParts().clear();
							print("_________Clear current r.getParts()!");
							//删除DB表中downloadingThread
							deleteDownloadingThreadByTaskId(r.getTaskId());
							print("__________Delete current downloadTask's downloadingThread!"); 
							//向数据Part插入该task new Parts
							long partSize = appSize / r.getThreadSize() +1;
							for(int i=0;i<r.getThreadSize();i++){
								long partBegin = i * partSize;
								long partLength = partSize;
								//最后一段长度随实际长度减小
								if(i==r.getThreadSize()-1){
									partLength = appSize - i * partSize;
								}
								Part p =new Part(partBegin,partLength,0,r.getTaskId(),i+1);
								r.getParts().add(p);  
							}
							print("______reCreate downloadTask's partList, part list size:" + r.getParts().size());
							//再向数据库中插入该task对应的线程数据
							insertDownloadingThread(r);	
							print("_____insert downloadingThread into db succ!");
						}
					}else{//Flash
						// Staying in internal storage still resets the path to the files directory
						// and recreates the empty file before the parts are rebuilt.
						print("Flash left space is enough for continue download application(" + r.getAppName()+ "), go on...!");
						//删除之前部分下载的apk文件
						FileUtil.deleteDownloadFileWithResult(r.getSaveFile());
						//修改r'savePath
						r.setSavePath(getContext().getFilesDir().toString());
						r.setSaveFile(new File(r.getSavePath() + File.separator + r.getFileName()));
						//清空原Part列表
						r.getParts().clear();
						print("_________Clear current r.getParts()!");
						//删除DB表中downloadingThread
						deleteDownloadingThreadByTaskId(r.getTaskId());
						print("__________Delete current downloadTask's downloadingThread!"); 
						//创建空的下载文件，并向数据库中插入该task对应的线程数据
						try{
							getContext().openFileOutput(r.getFileName(),Context.MODE_WORLD_READABLE).close();        
							r.setSaveFile(getContext().getFileStreamPath(r.getFileName()));
							Log.i(TAG, "***!!!create downloadTask RW File, file path:" + r.getSaveFile().getAbsolutePath() +" for AppName:"+ r.getAppName());
						}catch(Exception e){
							e.printStackTrace();
							print("*******!!!!!!!!!!Create RW File in data/packName/files Exception:" + e.toString()
									+";  AppName:" + r.getAppName());
							r.setState(DownloadContext.FAILED);
							r.setErrorCode(DownloadTask.LOCALFILEERROR);
							return DownloadTask.LOCALFILEERROR;
						}
						//向数据Part插入该task new Parts
						long partSize = appSize / r.getThreadSize() +1;
						for(int i=0;i<r.getThreadSize();i++){
							long partBegin = i * partSize;
							long partLength = partSize;
							//最后一段长度随实际长度减小
							if(i==r.getThreadSize()-1){
								partLength = appSize - i * partSize;
							}
							Part p =new Part(partBegin,partLength,0,r.getTaskId(),i+1);
							r.getParts().add(p);  
						}
						print("______reCreate downloadTask's partList, part list size:" + r.getParts().size());

						//再向数据库中插入该task对应的线程数据
						insertDownloadingThread(r);	
						print("_____insert downloadingThread into db succ!");
					}
				}
			}
		}		
		//更新下载状态
		r.setState(DownloadContext.DOWNLOADING);	
		//启动下载线程
		try{
			// Threads follow getParts() as it now stands: the original parts when continuing, or
			// the rebuilt ones after a move or a restart.
			for(int i=0;i<r.getParts().size();i++){
				Part p = r.getParts().get(i);
				DownloadThread downloadThread = new DownloadThread(this, r, p);
				//开始线程,加入到线程池等待执行
				addDownloadThread(downloadThread);
			}
			print("");
			print("");
			errorCode = DownloadTask.EXECSUCC;
		}catch(MalformedURLException e){
			e.printStackTrace();
			print(e.toString());
			r.setState(DownloadContext.FAILED);
			r.setErrorCode(DownloadTask.ERRORDOWNLOADURL);
			updateDownloadStatus(r.getTaskId(), r.getState().getStateValue(), r.getErrorCode(), null);
			print("_____update downloadTask error status in db succ!");
			errorCode = DownloadTask.ERRORDOWNLOADURL;
			return errorCode;
		}catch(Exception e){
			e.printStackTrace();
			print(e.toString());
			r.setState(DownloadContext.FAILED);
			r.setErrorCode(3);
			updateDownloadStatus(r.getTaskId(), r.getState().getStateValue(), r.getErrorCode(), null);
			print("_____update downloadTask error status in db succ!");
			errorCode = 3;
			return errorCode;
		}		
		return errorCode;
	}

	// ***********以下对外提供一些接口调用服务******************

	@Override
	public DownloadTask getFinishedDownloadTaskByPackNameAndAppVersion(String packName, String appVersion) {
		// Read from the database, not the context, so the result is a task object separate from
		// any held in DownloadContext.
		return getDbService().getFinishedDownloadTaskByPackNameAndAppVersion(packName, appVersion);
	}

	@Override
	public synchronized void deleteDownloadTaskAfterInstall(String appPackageName, String appVersion) {
		// The task is looked up by package and version. The finished-only delete below then
		// removes its row, the context entry with the same id, and its file.
		DownloadTask d = getFinishedDownloadTaskByPackNameAndAppVersion(appPackageName, appVersion);
		if(d!=null){
			print("!!!!!!!!!!!!DownloadTask is not null! TaskId:" + d.getTaskId());
			deleteDownloadTask(d);	
		}else{
			print("!!!!!!!!!!!!***Install delete:DownloadTask is null!");
		}		
	}

	@Override
	public synchronized void deleteDownloadTask(DownloadTask d) {
		if(d!=null){
			// Only finished tasks are deleted here. Unfinished ones go through cancelDownloadTask,
			// which also removes their part rows.
			if(d.getState() instanceof Finished){
				// The database row is deleted first. The context entry and file are removed only
				// if that succeeds, so a failed delete leaves all three as they were.
				if(deleteDownloadTask(d.getTaskId())){//Have deleted in devDB!
					print("??????deleteSingleDownloadTask: delete DownloadTask in db for " + d.getAppName() +" succ!");
					getDownloadContext().removeDownloadTask(d.getTaskId());							
					// This uses the single-file form of FileDeleteThread, (file, null, 0); the
					// batch paths use the list form, (null, list, 1).
					addFileDeleteThread(new FileDeleteThread(d.getSaveFile(),null,0));					
					print("******deleteSingleDownloadTask for " + d.getAppName() +" exec succ!");
					print("-----------------------------------------------------------");
				}else{
					print("??????deleteSingleDownloadTask: delete DownloadTask in db for " + d.getAppName() +" fail! deleteDownloadTask exec fail!!!");
				}
			}
		}	
	}


	@Override
	public void deleteAllDownloadTask(){	
		// Only finished tasks from the context are deleted; unfinished ones are left to the cancel
		// methods.
		List<DownloadTask> finishedTasks = getDownloadContext().getFinishedTasks();
		batchDeleteDownloadTask(finishedTasks);		
	}

	@Override
	public void deleteAllUpgradeDownloadTask() {
		List<DownloadTask> upgradeFinishedTasks = getDownloadContext().getUpgradeFinishedTasks();
		batchDeleteDownloadTask(upgradeFinishedTasks);
	}

	public void batchDeleteDownloadTask(List<DownloadTask> deletedAppList){
		// Files are collected and passed to a single FileDeleteThread after the loop, so a batch
		// queues one delete job. A task whose row could not be deleted keeps its context entry and
		// file. A null or empty list does nothing.
		if(deletedAppList!=null && deletedAppList.size()>0){
			List<File> delAppFileList = new ArrayList<File>();
			for(DownloadTask d : deletedAppList){
				if(d.getState() instanceof Finished){
					if(deleteDownloadTask(d.getTaskId())){//Have deleted in devDB!
						print("??????deleteDownloadTask: delete DownloadTask in db for " + d.getAppName() +" succ!");
						getDownloadContext().removeDownloadTask(d.getTaskId());
						delAppFileList.add(d.getSaveFile());
						print("******deleteDownloadTask for " + d.getAppName() +" exec succ!");
						print("-----------------------------------------------------------");
					}else{
						print("??????deleteDownloadTask: delete DownloadTask in db for " + d.getAppName() +" fail! deleteDownloadTask exec fail!!!");
					}
				}	
			}
			if(delAppFileList!=null && delAppFileList.size()>0){
				//线程删除这些已下载完成的文件
				addFileDeleteThread(new FileDeleteThread(null,delAppFileList,1));	
			}													
		}
	}

	//停止某个未完成的下载任务
	@Override
	public void cancelDownloadTask(DownloadTask d) {
		// A null task, or one that is not unfinished, is ignored. The cancel is reported first,
		// then a downloading task is set to PAUSE before its rows are deleted.
		if(d!=null){
			if(getDownloadContext().isDownloadTaskUnfinished(d)){
				reportDownloadCancel(d);
				if(d.getState() instanceof Downloading){
					d.setState(DownloadContext.PAUSE);
				}
				//先在数据库中删除该下载任务的相关信息
				if(deleteDownloadingThreadAndDownloadTask(d.getTaskId())){
					print("******cancelSingleDownloadTask: deleteDownloadingThreadAndDownloadTask for downloadTask(appName:"+ d.getAppName() +") succ!");
					//以下从上下文中清除该DownloadTask是必须的，继而让线程结束。
					print("******Next to remove downloadTask(appName:" + d.getAppName() + ") from downloadContext List and delete its File on disk!");
					getDownloadContext().removeDownloadTask(d.getTaskId());							
					//线程删除该未完成的文件d.getSaveFile()
					addFileDeleteThread(new FileDeleteThread(d.getSaveFile(),null,0));					
					print("******cancelSingleDownloadTask for " + d.getAppName() +" exec succ!");
					print("-----------------------------------------------------------");
				}else{
					print("******cancelSingleDownloadTask: deleteDownloadingThreadAndDownloadTask for downloadTask(appName:"+ d.getAppName() +") Fail! Exit!!!");
				}				
			}
		}			
	}

	@Override
	public void CancelAllDownloadTask() {
		// The list comes from getUnfinishedTasks, so batchCancelDownloadTask does not check each
		// task's state again.
		List<DownloadTask> unfinishedTasks = getDownloadContext().getUnfinishedTasks();
		batchCancelDownloadTask(unfinishedTasks);		
	}

	@Override
	public void CancelAllUpgradeDownloadTask() {
		List<DownloadTask> upgradeUnfinishedTasks = getDownloadContext().getUnfinishedUpgradeTasks();
		// Works like CancelAllDownloadTask but only on the context's unfinished upgrade tasks.
		batchCancelDownloadTask(upgradeUnfinishedTasks);
	}

	/**
	 * Each task goes through the same steps as in cancelDownloadTask: report, pause if
	 * downloading, delete rows, then drop from the context. The files go to a single list-form
	 * FileDeleteThread at the end. A null or empty list does nothing.
	 */
	public void batchCancelDownloadTask(List<DownloadTask> unDownloadList){
		if(unDownloadList!=null && unDownloadList.size()>0){
			List<File> delDownloadFileList = new ArrayList<File>();
			for(DownloadTask d : unDownloadList){
				reportDownloadCancel(d);
				if(d.getState() instanceof Downloading){
					d.setState(DownloadContext.PAUSE);
				}
				//先在数据库中删除该下载任务的相关信息
				if(deleteDownloadingThreadAndDownloadTask(d.getTaskId())){
					print("******cancelDownloadTask: deleteDownloadingThreadAndDownloadTask for downloadTask(appName:"+ d.getAppName() +") succ!");
					//以下从上下文中清除该DownloadTask是必须的，继而让线程结束。
					getDownloadContext().removeDownloadTask(d.getTaskId());	
					//添加该文件到删除文件列表中。		
					delDownloadFileList.add(d.getSaveFile());											
					print("******cancelDownloadTask for " + d.getAppName() +" exec succ! file:" + d.getSaveFile().getPath());
					print("----------------------------------------------------------");
				}else{
					print("******cancelDownloadTask: deleteDownloadingThreadAndDownloadTask for downloadTask(appName:"+ d.getAppName() +") Fail! Exit!!!");
				}				
			}
			if(delDownloadFileList!=null && delDownloadFileList.size()>0){
				print("delDownloadFileList Size:" + delDownloadFileList.size());
				//线程删除这些未完成的文件
				addFileDeleteThread(new FileDeleteThread(null,delDownloadFileList,1));	
			}													
		}
	}


	private static void printCheck(String s){
		HiLog.i("downloadCheck",s);
	}

	private static void print(String s){
		HiLog.i(TAG,s,1);
	}

	@Override
	public void pauseAllDownloadTask() {
		// Pausing only reports the pause and changes the in-memory state; nothing is written to
		// the database here.
		List<DownloadTask> downloadingTasks = getDownloadContext().getDownloadingTasks();
		for(DownloadTask d : downloadingTasks){
			reportDownloadPause(d);
			d.setState(DownloadContext.PAUSE);
		}
	}

	@Override
	public void pauseDownloadTask(DownloadTask r){
		if(r!=null){
			// Any task that is not finished is set to PAUSE, including tasks already paused or
			// failed, and each call reports a pause again.
			if(!(r.getState() instanceof Finished)){
				reportDownloadPause(r);
				r.setState(DownloadContext.PAUSE);
				HiLog.d("DownloadThread", "DownloadThread: " + r.getState().toString());
			}			
		}			
	}

	@Override
	public void pauseAllUpgradeDownloadTask() {
		// Works like pauseAllDownloadTask but only on the context's downloading upgrade tasks.
		List<DownloadTask> downloadingTasks = getDownloadContext().getUpgradeDownloadingTasks();
		for(DownloadTask d : downloadingTasks){
			reportDownloadPause(d);
			d.setState(DownloadContext.PAUSE);
		}
	}

	@Override
	public void reportDownloadStart(DownloadTask task){
		// Each report method passes the task straight to the matching RemoteService call.
		getRemoteService().reportDownloadStart(task);
	}

	@Override
	public void reportDownloadCancel(DownloadTask task){
		getRemoteService().reportDownloadCancel(task);    
	}

	@Override
	public void reportDownloadPause(DownloadTask task){
		getRemoteService().reportDownloadPause(task);
	}

	@Override
	public void reportDownloadResume(DownloadTask task){
		getRemoteService().reportDownloadResume(task);
	}

	@Override
	public void reportDownloadFinish(DownloadTask task){
		getRemoteService().reportDownloadFinish(task);
	}

	/**
	 * Returns false, after setting FAILED and NETWORKCONNECTERROR on the task, when appSize is
	 * zero or negative. The caller then reads the code back from the task.
	 */
	private boolean checkDownloadFileSize(DownloadTask downloadTask) {
		if(downloadTask.getAppSize()<=0){
			print("Cannot get target application's file size! network error!");
			downloadTask.setState(DownloadContext.FAILED);
			downloadTask.setErrorCode(DownloadTask.NETWORKCONNECTERROR);
			return false;
		}
		return true;
	}
}
