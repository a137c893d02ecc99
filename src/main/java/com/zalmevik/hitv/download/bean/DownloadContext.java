/*
 * Keeps an in-memory registry of download tasks keyed by task id and answers queries over it.
 * Tasks enter through addDownloadTask and leave through removeDownloadTask, and every query walks
 * the shared downloadTasks map to select tasks by state value, app id, version, package name or
 * download type. Each list query returns a new ArrayList that the caller may change without
 * touching the map. State values 0, 1, 2 and 6 map to the shared DOWNLOADING, PAUSE, FAILED and
 * FINISHED instances through getTaskStateByStateValue. The batch query reuses the single
 * app-and-version check to report, for each requested app, whether a matching task exists.
 */
package com.zalmevik.hitv.download.bean;

import com.zalmevik.hitv.download.bean.state.Downloading;
import com.zalmevik.hitv.download.bean.state.Failed;
import com.zalmevik.hitv.download.bean.state.Finished;
import com.zalmevik.hitv.download.bean.state.Pause;
import com.zalmevik.hitv.download.bean.state.Ready;
import com.zalmevik.hitv.download.bean.state.TaskState;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DownloadContext implements Serializable{
	
	
	/**
	 * Keep this value unchanged so that instances serialized earlier can still be read back.
	 */
	private static final long serialVersionUID = 1001668043133633463L;

	/**
	 * Shared state instances. The queries compare tasks against them by getStateValue(), not by
	 * identity, so a task can hold any TaskState object that carries the same value.
	 */
	public static Ready READY = new Ready();
	public static Downloading DOWNLOADING = new Downloading();
	public static Failed FAILED = new Failed();
	public static Finished FINISHED = new Finished();
	public static Pause PAUSE = new Pause();
	public static final int MAX_THREAD_COUNT = 5;
	
	public static String DOWNLOADFINISHEDBROADCAST = "com.zalmevik.hitv.appstore.client.action.DOWNLOADFINISHEDBROADCAST";
	
	/**
	 * Maps task id to task. The map is public, so code outside this class can add or remove
	 * entries without going through addDownloadTask.
	 */
	public ConcurrentHashMap<Long ,DownloadTask> downloadTasks = new ConcurrentHashMap<Long ,DownloadTask>();

	/**
	 * If a task with the same id is already registered, the call does nothing and the existing
	 * task stays in the map.
	 */
	public void addDownloadTask(DownloadTask task){
		
		DownloadTask downloadTask = getDownloadTaskByTaskId(task.getTaskId());
		if(downloadTask == null){
			downloadTasks.put(task.getTaskId(), task);
		}
	}
	/**
	 * Collects every task whose state value equals that of the given state, in the map's iteration
	 * order. An empty map gives an empty list.
	 */
	private List<DownloadTask> getDownloadTasksByState(TaskState state){
		List<DownloadTask> tasks = new ArrayList<DownloadTask>();
		if(downloadTasks != null && downloadTasks.size() > 0){
			Iterator<Map.Entry<Long, DownloadTask>> iter = downloadTasks.entrySet().iterator();
			while (iter.hasNext()) {
				Map.Entry<Long, DownloadTask> entry = (Map.Entry<Long, DownloadTask>) iter.next();
				DownloadTask task = entry.getValue();
				if(state.getStateValue() == (task.getState().getStateValue())){					
					tasks.add(task);
				}
			}
		}
		return tasks;
	}
	
	/**
	 * Values 1 and 2 are the PAUSE and FAILED values from getTaskStateByStateValue, so this
	 * returns both groups in a single pass.
	 */
	public List<DownloadTask> getPauseAndFailedTasks(){
		List<DownloadTask> tasks = new ArrayList<DownloadTask>();
		if(downloadTasks != null && downloadTasks.size() > 0){
			Iterator<Map.Entry<Long, DownloadTask>> iter = downloadTasks.entrySet().iterator();
			while (iter.hasNext()) {
				Map.Entry<Long, DownloadTask> entry = (Map.Entry<Long, DownloadTask>) iter.next();
				DownloadTask task = entry.getValue();
				if((task.getState().getStateValue() == 1) || (task.getState().getStateValue() == 2)){
					tasks.add(task);
				}
			}
		}
		return tasks;
	}
	
	/**
	 * Picks the downloading task (value 0) with the smallest createDate. Map order does not
	 * matter, and on a tie the task seen first is kept. The task is null when nothing is
	 * downloading.
	 */
	public DownloadingInfo getFirstDownloadingTask(){
		
		DownloadTask firstDownloadingTask = null;
		int downloadingTaskPosition = 0;
		
		if(downloadTasks != null && downloadTasks.size() > 0){
			Iterator<Map.Entry<Long, DownloadTask>> iter = downloadTasks.entrySet().iterator();
			while (iter.hasNext()) {
				Map.Entry<Long, DownloadTask> entry = (Map.Entry<Long, DownloadTask>) iter.next();
				DownloadTask task = entry.getValue();
				if(task.getState().getStateValue() == 0){
					
					if(firstDownloadingTask == null){
						firstDownloadingTask = task;
					}else{
						// A strict less-than means a later task with an equal createDate does not
						// replace the current pick.
						if(task.getCreateDate() < firstDownloadingTask.getCreateDate()){
							firstDownloadingTask = task;
						}
					}
					
					// This counts every downloading task, not only those that came before the
					// chosen one.
					downloadingTaskPosition++;
				}
			}
		}
		
		// The position becomes count minus one, with a floor of zero. For example, 3 downloading
		// tasks give 2, and 0 or 1 give 0.
		if((downloadingTaskPosition - 1) >= 0){
			downloadingTaskPosition = downloadingTaskPosition - 1;
		}
		
		DownloadingInfo downloadingInfo = new DownloadingInfo(firstDownloadingTask, downloadingTaskPosition);
		return downloadingInfo;
	}
	/**
	 * Returns true on the first task with value 0, without scanning the rest of the map.
	 */
	public boolean isDownloadingTaskExist(){
		if(downloadTasks != null && downloadTasks.size() > 0){
			Iterator<Map.Entry<Long, DownloadTask>> iter = downloadTasks.entrySet().iterator();
			while (iter.hasNext()) {
				Map.Entry<Long, DownloadTask> entry = (Map.Entry<Long, DownloadTask>) iter.next();
				DownloadTask task = entry.getValue();
				if(task.getState().getStateValue() == 0){
					return true;
				}
			}
		}
		
		return false;
	}
	public List<DownloadTask> getDownloadingTasks(){
		
		return getDownloadTasksByState(DOWNLOADING);
	}
	
	/**
	 * Copies every task into a new list, so the caller can change the list without changing the
	 * map.
	 */
	public List<DownloadTask> getAllTasks(){
		List<DownloadTask> tasks = new ArrayList<DownloadTask>();
		if(downloadTasks != null && downloadTasks.size() > 0){
			Iterator<Map.Entry<Long, DownloadTask>> iter = downloadTasks.entrySet().iterator();
			while (iter.hasNext()) {
				Map.Entry<Long, DownloadTask> entry = (Map.Entry<Long, DownloadTask>) iter.next();
				DownloadTask task = entry.getValue();

				tasks.add(task);
			}
		}
		return tasks;
	}
	
	public List<DownloadTask> getFinishedTasks(){
		return getDownloadTasksByState(FINISHED);
	}
	
	public List<DownloadTask> getUpgradeFinishedTasks(){
		return getUpgradeDownloadTasksByState(FINISHED);
	}
	
	public List<DownloadTask> getPauseTasks(){
		return getDownloadTasksByState(PAUSE);
	}
	
	public List<DownloadTask> getFailedTasks(){
		return getDownloadTasksByState(FAILED);
	}
	
	public List<DownloadTask> getUpgradeDownloadingTasks(){
		return getUpgradeDownloadTasksByState(DOWNLOADING);
	}
	
	/**
	 * Same as getDownloadTasksByState, but keeps only tasks whose download type is 1.
	 */
	private List<DownloadTask> getUpgradeDownloadTasksByState(TaskState state){
		List<DownloadTask> tasks = new ArrayList<DownloadTask>();
		if(downloadTasks != null && downloadTasks.size() > 0){
			Iterator<Map.Entry<Long, DownloadTask>> iter = downloadTasks.entrySet().iterator();
			while (iter.hasNext()) {
				Map.Entry<Long, DownloadTask> entry = (Map.Entry<Long, DownloadTask>) iter.next();
				DownloadTask task = entry.getValue();
				if(state.getStateValue() == (task.getState().getStateValue()) && task.getDownloadType() == 1){
					tasks.add(task);
				}
			}
		}
		return tasks;
	}
	
	/**
	 * Keeps every task whose value is not 6 (FINISHED). That includes states other than 0, 1 and
	 * 2, which isDownloadTaskUnfinished would not count.
	 */
	public List<DownloadTask> getUnfinishedTasks(){
		
		List<DownloadTask> tasks = new ArrayList<DownloadTask>();
		if(downloadTasks != null && downloadTasks.size() > 0){
			Iterator<Map.Entry<Long, DownloadTask>> iter = downloadTasks.entrySet().iterator();
			while (iter.hasNext()) {
				Map.Entry<Long, DownloadTask> entry = (Map.Entry<Long, DownloadTask>) iter.next();
				DownloadTask task = entry.getValue();
				if(task.getState().getStateValue() != 6){					
					tasks.add(task);
				}
			}
		}
		return tasks;
	}
	
	public List<DownloadTask> getUnfinishedUpgradeTasks(){
		
		List<DownloadTask> tasks = new ArrayList<DownloadTask>();
		if(downloadTasks != null && downloadTasks.size() > 0){
			Iterator<Map.Entry<Long, DownloadTask>> iter = downloadTasks.entrySet().iterator();
			while (iter.hasNext()) {
				Map.Entry<Long, DownloadTask> entry = (Map.Entry<Long, DownloadTask>) iter.next();
				DownloadTask task = entry.getValue();
				if(task.getState().getStateValue() != 6 && task.getDownloadType() == 1){					
					tasks.add(task);
				}
			}
		}
		return tasks;
	}
	
	/**
	 * Only values 0, 1 and 2 count here. Any other value, including 6, gives false.
	 */
	public boolean isDownloadTaskUnfinished(DownloadTask task){
		if(task.getState().getStateValue() == 0 || task.getState().getStateValue() == 1 || task.getState().getStateValue() == 2 ){
			return true;
		}else{
			return false;
		}
	}
	
	public DownloadTask getDownloadTaskByTaskId(long taskId){
		DownloadTask task = downloadTasks.get(taskId);
		return task;
	}
	
	/**
	 * Returns every task for the app, across all versions and states. An unknown app gives an
	 * empty list.
	 */
	public List<DownloadTask> getDownloadTaskByAppId(long appId){
		List<DownloadTask> tasks = new ArrayList<DownloadTask>();
		if(downloadTasks != null && downloadTasks.size() > 0){
			Iterator<Map.Entry<Long, DownloadTask>> iter = downloadTasks.entrySet().iterator();
			while (iter.hasNext()) {
				Map.Entry<Long, DownloadTask> entry = (Map.Entry<Long, DownloadTask>) iter.next();
				DownloadTask task = entry.getValue();
				if(task.getAppId() == appId){
					tasks.add(task);
				}
			}
		}
		return tasks;
	}
	
	/**
	 * 根据ID获取任务
	 * 
	 * @param appId
	 * @param appVersion
	 * @return
	 */
	public DownloadTask getDownloadTaskByAppIdAndAppVer(long appId, String appVersion){
		if(downloadTasks != null && downloadTasks.size() > 0){
			Iterator<Map.Entry<Long, DownloadTask>> iter = downloadTasks.entrySet().iterator();
			while (iter.hasNext()) {
				Map.Entry<Long, DownloadTask> entry = (Map.Entry<Long, DownloadTask>) iter.next();
				DownloadTask task = entry.getValue();
				// Returns the first match in map order. Calling equals on the task's version means
				// every task must hold a non-null version.
				if(task.getAppId() == appId && task.getAppVersion().equals(appVersion) ){
					return task;
				}
			}
		}
		return null;
	}
	
	/**
	 * 根据包名判断版本号是否一致 
	 * @param appPackName
	 * @param appVersion
	 * @return
	 */
	public DownloadTask getDownloadTaskByAppPackNameAndAppVer(String appPackName, String appVersion){
		if(downloadTasks != null && downloadTasks.size() > 0){
			Iterator<Map.Entry<Long, DownloadTask>> iter = downloadTasks.entrySet().iterator();
			while (iter.hasNext()) {
				Map.Entry<Long, DownloadTask> entry = (Map.Entry<Long, DownloadTask>) iter.next();
				DownloadTask task = entry.getValue();
				// Both fields are read from each task before comparing, so every task must have a
				// non-null package name and version.
				if(task.getAppPackName().equals(appPackName) && task.getAppVersion().equals(appVersion) ){
					return task;
				}
			}
		}
		return null;
	}
	
	/**
	 * Picks the task with the greatest version string for this app, or null if there is none.
	 */
	public DownloadTask getLatestDownloadTaskByAppId(long appId){
		DownloadTask latestDownloadTask = null;
		if(downloadTasks != null && downloadTasks.size() > 0){
			Iterator<Map.Entry<Long, DownloadTask>> iter = downloadTasks.entrySet().iterator();
			while (iter.hasNext()) {
				Map.Entry<Long, DownloadTask> entry = (Map.Entry<Long, DownloadTask>) iter.next();
				DownloadTask task = entry.getValue();
				if(task.getAppId() == appId){
					if(latestDownloadTask == null){
						latestDownloadTask = task;
					}else{
						// This is String.compareTo, which compares character by character, so
						// "2.0" beats "1.5". On equal versions the first task seen stays.
						if(task.getAppVersion().compareTo(latestDownloadTask.getAppVersion()) > 0){
							latestDownloadTask = task;
						}
					}
				}
			}
		}
		return latestDownloadTask;
	}
	
	public void removeDownloadTask(long taskId){
		downloadTasks.remove(taskId);
	}
	
	/**
	 * Values other than 0, 1, 2 and 6 give null, including READY's value.
	 */
	public static TaskState getTaskStateByStateValue(int stateValue){
		TaskState taskState = null;
		switch(stateValue){
		case 0:
			taskState = DownloadContext.DOWNLOADING ;
			break;
		case 1:
			taskState = DownloadContext.PAUSE ;
			break;
		case 2:
			taskState = DownloadContext.FAILED ;
			break;
		case 6:
			taskState =  DownloadContext.FINISHED ;
			break;
		}
		return taskState;
	}
	
	
	/**
	 * Matches on app id and exact version in any state and prints each task it checks to standard
	 * output. An empty map gives false.
	 */
	public boolean getInstallingDownloadTaskByAppIdAndAppVer(long appId, String appVersion){
		System.out.println("downloadTasks");
		if(downloadTasks != null && downloadTasks.size() > 0){
			System.out.println("downloadTasks !=null && downloadTasks.size = " + downloadTasks.size());
			Iterator<Map.Entry<Long, DownloadTask>> iter = downloadTasks.entrySet().iterator();
			
			System.out.println("***************************");
			System.out.println("!!!!!!!Target appId:" + appId + ",Target appVer:" + appVersion);
			
			
			while (iter.hasNext()) {
				Map.Entry<Long, DownloadTask> entry = (Map.Entry<Long, DownloadTask>) iter.next();
				DownloadTask task = entry.getValue();
				
				System.out.println("installing downloadTask id:" + task.getAppId() + " name:" + task.getAppName() + " version:" + task.getAppVersion());
				
				if(task.getAppId() == appId && task.getAppVersion().equals(appVersion) ){
					System.out.println("Bingo!!!!!!!!!");
					System.out.println("***************************");
					return true;
				}
			}
		}else{
			System.out.println("**********downloadTasks is null or size is 0!!!");
			return false;
		}
		System.out.println("***************************");
		return false;
	}
	
	/**
	 * 参数格式: batchNum,appId,appVersion#batchNum,appId,appVersion...
	 * 返回相同格式, 每项末尾追加安装状态(1:下载任务存在, 0:不存在)
	 * 
	 * @param queryParam
	 * @return
	 */
	public String queryAppInstallingStatusBatch(String queryParam){
		// A null or empty query returns an empty string before any parsing.
		if(queryParam == null || queryParam.equals("")){
			System.out.println("queryAppInstallingStatusBatch's ids param is null or Empty!");
			return "";
		}
		String[] ids = queryParam.split("#");
		StringBuffer sb = new StringBuffer();
		boolean installing = false;
		for(int i=0;i<ids.length;i++){
			// Each item must have at least three comma-separated fields. Fewer fields throw
			// ArrayIndexOutOfBoundsException, and a non-numeric app id throws
			// NumberFormatException.
			String[] appInfo = ids[i].split(",");
			String batchNum = appInfo[0];
			System.out.print("batchNum:" + appInfo[0] + ";");
			long appId = Long.parseLong(appInfo[1]);
			System.out.print("appId:" + appInfo[1] + ";");
			String appVersion = appInfo[2];
			System.out.print("appVersion:" + appInfo[2]);
			System.out.println("---------------------------");
			// The app id is echoed back after parsing as a long, so an input of "042" comes back
			// as "42".
			sb.append(batchNum + ",");
			sb.append(appId + ",");
			sb.append(appVersion + ",");
			
			installing = getInstallingDownloadTaskByAppIdAndAppVer(appId,appVersion);
			if(installing){
				sb.append("1");
				System.out.println("installing:1");
			}else{
				sb.append("0");
				System.out.println("installing:0");
			}
			
			// A separator goes only between items. For example, "7,42,1.0#8,43,2.0" gives
			// "7,42,1.0,1#8,43,2.0,0" when only the first app has a task.
			if(i < ids.length -1 ){
				sb.append("#");
			}
		}
		return sb.toString();
	}
}
