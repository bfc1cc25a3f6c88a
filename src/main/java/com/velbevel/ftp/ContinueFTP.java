package com.velbevel.ftp;

import android.os.Handler;

import com.velbevel.data.UploadData;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPReply;

/**
 * 支持断点续传的FTP上传：远程已有部分文件时从其大小处接着传，进度通过Handler发出
 */
public class ContinueFTP {

	private FTPClient ftpClient = new FTPClient();

	private Handler handler;

	private volatile boolean pause;

	public ContinueFTP(Handler handler) {
		this.handler = handler;
	}

	/**
	 * 连接并登录FTP服务器，使用二进制与被动模式
	 */
	public boolean connect(String hostname, int port, String username, String password) throws IOException {
		ftpClient.connect(hostname, port);
		if (FTPReply.isPositiveCompletion(ftpClient.getReplyCode()) && ftpClient.login(username, password)) {
			ftpClient.enterLocalPassiveMode();
			ftpClient.setFileType(FTP.BINARY_FILE_TYPE);
			return true;
		}
		disconnect();
		return false;
	}

	public void disconnect() throws IOException {
		if (ftpClient.isConnected()) {
			ftpClient.disconnect();
		}
	}

	/**
	 * 暂停：当前块发送完后停止上传，之后可再次调用upload续传
	 */
	public void pause(boolean pause) {
		this.pause = pause;
	}

	/**
	 * 上传filePath到remoteFilePath，远程已有部分文件时续传
	 */
	public UploadStatus upload(UploadData uploadData) throws IOException {
		File localFile = new File(uploadData.filePath);
		long remoteSize = 0;
		FTPFile[] files = ftpClient.listFiles(uploadData.remoteFilePath);
		if (files.length == 1) {
			remoteSize = files[0].getSize();
		}
		UploadStatus status;
		if (remoteSize == localFile.length() && files.length == 1) {
			status = UploadStatus.File_Exits;
			sendProgress(uploadData, 100);
		} else if (remoteSize > localFile.length()) {
			status = UploadStatus.Remote_Bigger_Local;
		} else if (remoteSize > 0) {
			status = uploadFile(uploadData, localFile, remoteSize) ? UploadStatus.Upload_From_Break_Success
					: UploadStatus.Upload_From_Break_Failed;
		} else {
			status = uploadFile(uploadData, localFile, 0) ? UploadStatus.Upload_New_File_Success
					: UploadStatus.Upload_New_File_Failed;
		}
		ftpClient.logout();
		disconnect();
		return status;
	}

	private boolean uploadFile(UploadData uploadData, File localFile, long remoteSize) throws IOException {
		long size = localFile.length();
		long uploaded = remoteSize;
		RandomAccessFile raf = new RandomAccessFile(localFile, "r");
		OutputStream out = remoteSize > 0 ? ftpClient.appendFileStream(uploadData.remoteFilePath)
				: ftpClient.storeFileStream(uploadData.remoteFilePath);
		if (out == null) {
			raf.close();
			return false;
		}
		try {
			raf.seek(remoteSize);
			byte[] bytes = new byte[1024];
			int c;
			while (!pause && (c = raf.read(bytes)) != -1) {
				out.write(bytes, 0, c);
				uploaded += c;
				int progress = (int) (uploaded * 100 / size);
				// 100只在服务器确认收完之后发出
				if (progress > uploadData.progress && progress < 100) {
					sendProgress(uploadData, progress);
				}
			}
			out.flush();
		} finally {
			out.close();
			raf.close();
		}
		boolean result = ftpClient.completePendingCommand() && uploaded == size;
		if (result) {
			sendProgress(uploadData, 100);
		}
		return result;
	}

	private void sendProgress(UploadData uploadData, int progress) {
		uploadData.progress = progress;
		handler.sendMessage(handler.obtainMessage(0, uploadData));
	}
}
