package com.velbevel.upload;

interface IUploadActivity {
    void deleteItem();
    void notifyDataChanged();
    void sendMsg(long id);
    void setProgress(long id, int progress);
}
