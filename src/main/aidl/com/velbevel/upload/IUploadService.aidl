package com.velbevel.upload;

import com.velbevel.upload.IUploadActivity;

interface IUploadService {
    void setUploadActivity(IUploadActivity uploadActivity);
    List getTaskList();
    void pauseTask(long id);
    void removeTask(long id);
    void resumeTask(long id);
}
