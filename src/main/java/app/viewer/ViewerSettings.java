package app.viewer;

import app.reader.settings.PageMoveMode;
import app.reader.settings.ButtonAction;
import app.html.TextAlign;
import app.image.AutoCrop;
import app.reader.settings.PageTurnEffect;
import app.reader.settings.ShortcutAction;
import app.viewer.option.AlphaLevel;
import app.viewer.option.ArrangeMode;
import app.viewer.option.BackgroundLayout;
import app.viewer.option.ExitPageMode;
import app.viewer.option.FontFamily;
import app.viewer.option.HanjaMode;
import app.viewer.option.PageDirection;
import app.viewer.option.PageTurnMethod;
import app.viewer.option.ReadingDirection;
import app.viewer.option.ScrollMode;
import app.viewer.option.ScrollUnit;
import app.viewer.option.SearchMode;
import app.viewer.option.SpacingMode;
import app.viewer.option.SplitMode;
import app.viewer.option.TextParseMode;
import app.viewer.option.VerticalAlign;
import app.viewer.option.Visibility;
import layout.LayoutMode;

/**
 * 뷰어 설정
 **/
public class ViewerSettings {

	/** 페이지 방향 */
	protected PageDirection pageDirection = PageDirection.LEFT_RIGHT;
	/** 검색 일치 모드 */
	protected SearchMode textProcessingType = SearchMode.EXACT;
	/** 자동 회전 여부 */
	protected boolean flickerFree = false;
	/** 분리 모드 */
	protected TextParseMode rubyType = TextParseMode.AUTO;
	/** 열 개수 (쪽당 단 수) */
	protected int indentSize = 1;
	/** 확대 모드 */
	protected SplitMode splitType = SplitMode.AUTO;
	/** 부드러운 스크롤 여부 */
	protected boolean splitLine = true;
	/** 레이아웃 모드 */
	protected LayoutMode verticalMode = LayoutMode.AUTO;
	/** 텍스트 정렬 */
	protected ArrangeMode textArrangement = ArrangeMode.ARRANGE_PARAGRAPH;
	/** 간격 유형 */
	protected SpacingMode decorationType = SpacingMode.NONE;
	/** 테두리 스타일 */
	protected TextAlign textAlign = TextAlign.NONE;
	/** 페이지 번호 표시 */
	protected Visibility epubImageVisibility = Visibility.SHOW;
	/** 자동 여백 레벨 */
	protected AutoCrop autoCropType = AutoCrop.LEVEL_1;
	/** 왼쪽 여백 */
	protected int marginLeft = 20;
	/** 위쪽 여백 */
	protected int marginTop = 20;
	/** 화면 켜짐 유지 여부 */
	protected boolean marginWidthSame = true;
	/** 오른쪽 여백 */
	protected int marginRight = 20;
	/** 아래쪽 여백 */
	protected int marginBottom = 20;
	/** 내부 패딩 크기 */
	protected int marginSplit = 20;
	/** 색반전 여부 */
	protected boolean invertColors = false;
	/** 스크롤 스텝 */
	protected int lineSpace = 30;
	/** 시작 페이지 */
	protected int charSpace = 0;
	/** 캐시 크기 */
	protected int spaceSize = 100;
	/** 상태바 표시 여부 */
	protected boolean showStatusBar = false;
	/** 글꼴 크기 */
	protected float fontSize = 8f;
	/** 글꼴 출처 */
	protected FontFamily fontSource = FontFamily.SYSTEM;
	/** 글꼴 이름 */
	protected String fontName = "";
	/** 화면 밝기 */
	protected int fontScale = 100;
	/** 글자 색 */
	protected String textColor = "#FF000000";
	/** 배경 색 */
	protected String backgroundColor = "#FFFFFFFF";
	/** 배경 투명도 */
	protected AlphaLevel backgroundAlpha = AlphaLevel.ALPHA_100;
	/** 배경 정렬 */
	protected BackgroundLayout alignment = BackgroundLayout.CENTER;
	/** 탭 영역 레이아웃 */
	protected PageTurnMethod tapZoneLayout = PageTurnMethod.TOP_BOTTOM;
	/** 페이지 모드 */
	protected ScrollMode pageTurnMode = ScrollMode.SCROLL;
	/** 애니메이션 */
	protected ReadingDirection animation = ReadingDirection.NONE;
	/** 전체화면 */
	protected boolean fullScreen = false;
	/** 그림자 */
	protected PageTurnEffect pageAnimation = PageTurnEffect.NONE;
	/** 도구바 자동 숨김 여부 */
	protected boolean longPressSelectText = false;
	/** 진행 상황 표시 여부 */
	protected boolean zoomVert = true;
	/** 더블 탭 확대/축소 활성화 여부 */
	protected boolean zoomHorz = true;
	/** 볼륨 키로 페이지 넘김 여부 */
	protected boolean ttsLangSelect = false;
	/** 줄바꿈 여부 */
	protected boolean ttsStopOnCall = true;
	/** 프로그램 종료 확인 여부 */
	protected boolean ttsControlButtonShown = true;
	/** 파일 필터링 : 시작 말 */
	protected String prefixText = "";
	/** 파일 필터링 : 순서 */
	protected HanjaMode ttsSpecIgnore = HanjaMode.SPEC;
	/** 파일 필터링 : 필터 문자열 */
	protected String ttsLang = "";
	/** 썸네일 넓이 */
	protected int ttsSpeed = 100;
	/** 썸네일 높이 */
	protected int thumbnailHeight = 100;
	/** 파일창 열 때 새창 크기(가로길이) */
	protected int ttsDelayTime = 300;
	/** 새창 위치 제어 */
	protected int popupOffset = 0;
	/** 도구바 모드 */
	protected VerticalAlign ttsScrollType = VerticalAlign.DEFAULT;
	/** 기록 최대 개수 */
	protected int ttsAutoStop = 0;
	/** 마지막 위치 기억 */
	protected boolean autoScrollButton = true;
	/** 화면 비활성 시간(ms) */
	protected int idleTimeoutMs = 30000;
	/** 페이지 단위 */
	protected int pageStep = 1;
	/** 스크롤 단위 */
	protected ScrollUnit autoScrollType = ScrollUnit.PIXEL;
	/** 화면 탭 액션 */
	protected ShortcutAction tapAction = ShortcutAction.TTS;
	/** 이전 페이지 액션 */
	protected ShortcutAction prevPageAction = ShortcutAction.PAGE_PREV;
	/** 다음 페이지 액션 */
	protected ShortcutAction nextButton = ShortcutAction.PAGE_NEXT;
	/** 마지막 페이지 */
	protected int lastPage = 0;
	/** 왼쪽 탭 액션 */
	protected ShortcutAction leftTapAction  = ShortcutAction.PAGE_PREV;
	/** 오른쪽 탭 액션 */
	protected ShortcutAction rightTapAction = ShortcutAction.PAGE_NEXT;
	/** 백키 동작 */
	protected ExitPageMode onBackAction = ExitPageMode.CLOSE;
	/** 페이지 재시도 횟수 */
	protected int screenOrientation = 0;

    // read and written by BaseViewer
    public SpacingMode arrangeForceType = SpacingMode.NONE;
    public int autoScrollRepeat = 0;
    public int autoScrollTime = 0;
    public int marginWidth = 0;
    public int pageLineCount = 0;
    public String ttsLangRead = "";
    public AlphaLevel backImageAlpha = AlphaLevel.ALPHA_100;
    public boolean fontUnitType = false;
    public boolean lineSpaceUnitType = false;
    public boolean prevLine = false;
    public boolean ttsControlButton = false;
    public ReadingDirection horizontalScroll = ReadingDirection.NONE;
    public PageMoveMode pageMove = PageMoveMode.DEFAULT;
    public ButtonAction playPauseButton = ButtonAction.DEFAULT;
    public ButtonAction prevButton = ButtonAction.DEFAULT;
}
