package app.viewer;

import app.reader.settings.TextSize;

/**
* 뷰어 기본값
*/
public interface ViewerDefaults {
    
    /** 기본 글자 크기 */
    TextSize defaultViewMode = TextSize.NORMAL;
    
    /** 기본 인스턴스 */
    CacheManager defaultInstance = new CacheManager();
	

    /** The icon and text size a browser tab starts with. */
    TextSize defaultTextSize = TextSize.NORMAL;
}
