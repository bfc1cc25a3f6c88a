package com.velbevel.data;

import com.velbevel.upload.UploadService;

import java.io.Serializable;

/**
 * Serializable in-memory form of one upload row. DBHelper.insertUpload copies every field into the
 * upload table except id, fileSize and uploadTask.
 */
public class UploadData implements Serializable {
    private static final long serialVersionUID = -5168140947307169695L;
    public long id;
    public String title;
    public long time;
    public String filePath;
    public String remoteFilePath;
    public String remoteFileName;
    public String fileSize;
    public int progress;
    public int attachType;
    public int state;
    public UploadService.UploadRunable uploadTask;
}
