/*
 * Download lifecycle states for a task, from initialization to finish.
 */
package com.mivavik.udm.model;

public enum DownloadState {

    INITIALIZE,     //正在初始化
    DOWNLOADING,    //正在下载
    FAILED,         //下载失败
    FINISHED,       //下载完成
    PAUSE;          //下载暂停
}
