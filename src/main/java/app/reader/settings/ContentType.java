/*
 * Content kinds whose getIndex is the ordinal: AUTO 0, TEXT 1, IMAGE 2.
 */
package app.reader.settings;

public enum ContentType {
    /**
     * 자동 결정
     */
    AUTO,
    /**
     * 텍스트
     */
    TEXT,
    /**
     * 이미지
     */
    IMAGE,
    ;

    public int getIndex() {
        return this.ordinal();
    }
}
