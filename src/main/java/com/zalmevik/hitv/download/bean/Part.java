/*
 * Describes one byte range of a task's file: where it starts, how long it is and how much of it
 * has been downloaded so far. DownloadTask.getDownloadSize sums currentLength across a task's
 * parts, and the class is Serializable.
 */
package com.zalmevik.hitv.download.bean;

import java.io.Serializable;

/**************************************************************************
 * 下载数据的片段：起始位置、总长度和当前已下载长度
 ************************************************************************/
public class Part implements Serializable {
	private static final long serialVersionUID = 1319499490397195298L;

	private long begin; // 起始位置
	private long length; // 总长度
	private long currentLength; // 当前长度
	private long taskId; // 该数据所对应的任务ID
	private String partName;

	public Part(long begin, long length,long currentLength, long taskId, int index){
		this.taskId = taskId;
		this.begin = begin;
		this.length = length;
		this.currentLength = currentLength;
		// The index is kept only inside this name: taskId 42 and index 3 give "42-3", and
		// setTaskId does not rebuild it.
		this.partName = taskId + "-" + index;
	}

	public long getBegin() {
		return begin;
	}

	public long getCurrentLength() {
		return currentLength;
	}

	public long getLength() {
		return length;
	}

	public String getPartName() {
		return partName;
	}

	public long getTaskId() {
		return taskId;
	}

	public void setBegin(long begin) {
		this.begin = begin;
	}

	public void setCurrentLength(long currentLength) {
		this.currentLength = currentLength;
	}

	public void setLength(long length) {
		this.length = length;
	}

	public void setPartName(String partName) {
		this.partName = partName;
	}

	public void setTaskId(long taskId) {
		this.taskId = taskId;
	}

}
