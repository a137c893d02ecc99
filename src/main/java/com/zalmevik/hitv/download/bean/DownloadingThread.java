package com.zalmevik.hitv.download.bean;

/**************************************************************************
 * <page>
 * 		<tt>The models table name: 下载线程表<tt/>
 * 		<tt>TABLE_NAME: DownloadingThread<tt/>
 * 		<tt>Table fields:<br>
 * 		<table> 
 * 			<tr><td>  字段名称 </td> <td> 中文解释		    </td> <td>	 字段类型(可空)				</td><td> 主键 </td><td> 唯一性索引 </td><tr/>
 * 			<tr><td>  THREADID </td> <td> 线程ID	     </td><td> integer primary key AUTOINCREMENT	</td><td>yes</td><td> no </td><tr/>
 * 			<tr><td>  TASKID </td> <td> 下载任务ID	     </td><td> integer 	</td><td> no </td><td> no </td><tr/>
 * 			<tr><td>  STARTPOS </td> <td> 起始位置		     </td><td> integer	</td><td> no </td><td> no </td><tr/>
 * 			<tr><td>  LENGTH </td> <td> 总长度 </td> <td>  integer			</td><td> no </td><td> no </td><tr/>
 * 			<tr><td>  DOWNLOADSIZE </td> <td> 已经下载大小	     </td><td> integer not null 				</td><td> no </td><td> no </td><tr/>
 *
 *         </table>
 *     <td/><tr/>
 * <page/>
 **********************************************************************/
public class DownloadingThread
{
    // 表名
    public static final String TABLE_NAME = "DownloadingThread";
    
    // 线程ID
    public static final String THREADID = "THREADID";
    
    // 下载任务ID
    public static final String TASKID = "TASKID";
    
    // 起始位置
    public static final String STARTPOS = "STARTPOS";
    
    // 总长度
    public static final String LENGTH = "LENGTH";
    
    // 已经下载大小
    public static final String DOWNLOADSIZE = "DOWNLOADSIZE";
    
    // 创建SQL语句
    public static final String TABLE_DOWNLOADINGTHREAD_CREATSTR = "Create TABLE DownloadingThread([THREADID] integer PRIMARY KEY AUTOINCREMENT NOT NULL,"
        + "[TASKID] integer NOT NULL,"
        + "[STARTPOS] integer NOT NULL,"
        + "[LENGTH] integer NOT NULL,"
        + "[DOWNLOADSIZE] integer NOT NULL"
        + ")";
    
    // 线程ID
    private long threadId;
    
    // 下载任务ID
    private long taskId;
    
    // 起始位置
    private long startPos;
    
    // 总长度
    private long length;
    
    // 已经下载大小
    private long downloadSize;
    
    /**
     * One row of the DownloadingThread table: a byte range of a task that starts at startPos and
     * is length bytes long, of which downloadSize are already fetched. The create statement makes
     * every column NOT NULL. Rows link to DownloadTask only through TASKID, with no foreign key,
     * so the database does not remove them along with their task.
     */
    public long getDownloadSize()
    {
        return downloadSize;
    }
    
    public long getLength()
    {
        return length;
    }
    
    public long getStartPos()
    {
        return startPos;
    }
    
    public long getTaskId()
    {
        return taskId;
    }
    
    public long getThreadId()
    {
        return threadId;
    }
    
    public void setDownloadSize(long downloadSize)
    {
        this.downloadSize = downloadSize;
    }
    
    public void setLength(long length)
    {
        this.length = length;
    }
    
    public void setStartPos(long startPos)
    {
        this.startPos = startPos;
    }
    
    public void setTaskId(long taskId)
    {
        this.taskId = taskId;
    }
    
    /**
     * THREADID is assigned by the database through AUTOINCREMENT and is not reused after a row is
     * deleted, so take it from the stored row.
     */
    public void setThreadId(long threadId)
    {
        this.threadId = threadId;
    }
    
}
