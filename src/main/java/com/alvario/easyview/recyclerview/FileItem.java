package com.alvario.easyview.recyclerview;

import app.config.AppUtils;
import app.files.FileExtensions;
import app.files.FileRecord;
import app.files.FileType;
import textutil.TextUtils2;
import tree.TypedItem;

/**
 * Path entry for the list, carrying its view type and mutable row flags.
 */
public class FileItem implements TypedItem {
	private final int type;
	public final String path;
	/** The record text the row was made from (the same as path). */
	public final String source;
	public int retryCount = 0;
	public boolean selected = false;
	public boolean expanded = false;
	
    public FileItem(String filePath, int viewType) {
    	type = viewType;
		path = filePath;
		source = filePath;
	}

	@Override
	public int getViewType() {
		return type;
	}
	
	/**
	 * 파일/폴더 경로에서 화면에 표시할 이름을 만듭니다.
	 *
	 * @param path 원본 파일 또는 폴더 경로
	 * @return UI에 표시할 이름, 실패하면 빈 문자열
	 */
	public static String toDisplayName(String path) {
		// Any exception, or a path that FileRecord cannot parse, yields "". A delimiter at index 0
		// counts as absent. An empty result falls back to path, which the image branch may already
		// have changed.
		try {
			FileRecord fullData = FileRecord.parse(path);
			if (fullData == null) return "";

			int delimiterIndex = path.indexOf(FileRecord.MARK_CHAR);
			String result;

			if (delimiterIndex > 0) {
				// 구분자 뒤의 경로 사용
				result = TextUtils2.substringFrom(path, delimiterIndex + 1);
			} else {
				// delimiter가 없는 경우
				FileRecord realData = FileRecord.parse(path);
				if (realData == null) return "";
				if (AppUtils.matchesExtension(path, FileExtensions.getImageOnlyExtensions())) {
					// 이미지 파일인 경우: 상위 폴더명 사용
                    path = AppUtils.trimTrailingSlash(AppUtils.getParentPath(path));
					if (FileType.fromValue(realData.getFirstSegment()) == FileType.ZIP) {
						// ZIP 내부 이미지인 경우: TAB 이후 부분 사용
						int tabIndex = path.indexOf('\t');
						if (tabIndex >= 0) path = TextUtils2.substringFrom(path, tabIndex + 1);
					} else {
						path = AppUtils.getFileName(path);
					}
					result = path;
				} else {
					// 그 외: 경로 단계를 "/"로 이어 붙임
					result = realData.buildJoinedPath(true, true, "/");
					if (result.startsWith("/")) {
						result = TextUtils2.substringFrom(result, 1);
					}
				}
			}
			// 결과가 비어 있으면 경로를 사용
			result = (!result.isEmpty() ? result : path).trim();

			// "_$_"로 시작하면 앞 5글자 제거
			if (result.startsWith("_$_")) {
				TextUtils2.substringSafe(result, 3, 5);
				// For example, "_$_12Title" becomes "Title".
				result = TextUtils2.substringFrom(result, 5);
			}
			return result;
		} catch (Exception e) {
			return "";
		}
	}
	
}
