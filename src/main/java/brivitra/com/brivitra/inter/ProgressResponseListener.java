/*
 * Reports response progress as bytes read, total length, and completion.
 */
package brivitra.com.brivitra.inter;

/**
 * 用于进程的网络响应的包括内容长度和字节读取内容
 */
public interface ProgressResponseListener {
    void onResponseProgress(long bytesRead, long contentLength, boolean done);
}
