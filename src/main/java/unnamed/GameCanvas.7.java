package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

import main.GameMidlet;

public final class GameCanvas extends Canvas implements Runnable
{
    /**
     * Handles keys on the online stage screens, selected by difficulty.
     */
    private void handleStageKeys() {
        // difficulty 0 and 1 pick search options, 2 is the downloaded list and 4 is a chosen
        // stage; other values ignore keys here.
        switch (difficulty) {
            case 0:
                switch (keyCode) {
                    case -7:
                        loadImages(1);
                        unloadImages(4);
                        gameMode = 13;
                        debugMode = true;
                        transitionType = 2;
                        setTransition(backgroundImage, -240, Gfx.frameTable[0][0][1], (byte)1);
                        break;
                    case -6:
                    case -5:
                        animating = true;
                        animFrame3 = 7;
                        break;
                    case -2:
                        // Adding the count before % keeps the left side non-negative, since Java's
                        // % can return a negative; going back from 0 gives (0 - 1 + 2) % 2 = 1.
                        optionsCategoryIndex = (optionsCategoryIndex + 1 + 2) % 2;
                        break;
                    case -1:
                        optionsCategoryIndex = (optionsCategoryIndex - 1 + 2) % 2;
                        break;
                }
                break;
            case 1:
                switch (keyCode) {
                    case -7:
                        difficulty = 5;
                        debugMode = true;
                        transitionType = 2;
                        setTransition(backIcon, -240, Gfx.frameTable[3][0][1], (byte)0);
                        break;
                    case -6:
                    case -5:
                        animating = true;
                        animFrame3 = 8;
                        break;
                    case -2:
                        // Same wrap over three choices: 0, 1, 2.
                        optionsTypeIndex = (optionsTypeIndex + 1 + 3) % 3;
                        break;
                    case -1:
                        optionsTypeIndex = (optionsTypeIndex - 1 + 3) % 3;
                        break;
                }
                break;
            case 2:
                switch (keyCode) {
                    case -7:
                        // Clearing the arrays and indices makes the next list start from its first
                        // entry.
                        difficulty = 1;
                        pageIndex = 0;
                        listIndex = 0;
                        stageTitles = null;
                        stageIds = null;
                        stageAuthors = null;
                        break;
                    case -6:
                    case -5:
                        String url = "http://levels.example" + stageIds[pageIndex + listIndex];
                        new HttpTask(url, 3);
                        // Title and author are taken from the same absolute index as the requested
                        // id.
                        stageUrl = stageTitles[pageIndex + listIndex];
                        stageAuthor = stageAuthors[pageIndex + listIndex];
                        difficulty = 4;
                        break;
                    case -4:
                        listIndex = 0;
                        // A whole page is skipped only if the new first entry exists: with 20
                        // entries pageIndex goes 0, 9, 18 and then stays.
                        if (pageIndex <= listCount - maxListSize - 1)
                            pageIndex += maxListSize;
                        break;
                    case -3:
                        listIndex = 0;
                        if (pageIndex >= maxListSize) {
                            pageIndex -= maxListSize;
                        } else {
                            pageIndex = 0;
                        }
                        break;
                    case -2:
                        // pageIndex is the absolute index of the first visible entry, not a page
                        // number; pageIndex + listIndex is the chosen entry. On the last visible
                        // row the window slides by one entry, up to pageIndex = listCount -
                        // maxListSize; with 20 entries and 9 rows that is 11.
                        if (listCount > maxListSize) {
                            if (listIndex == maxListSize - 1) {
                                if (pageIndex < listCount - maxListSize){
                             
                                    pageIndex += 1;
                             
                                }
                            }
                            else if (listIndex + pageIndex < listCount - 1) {
                                listIndex += 1;
                            }
                        } else {
                            // When the whole list fits on one page, the selection stops at the
                            // last entry instead of wrapping.
                            listIndex += 1;
                            if (listIndex >= listCount - 1) {
                                listIndex = listCount - 1;
                            }
                        }
                        break;
                    case -1:
                        // Moving up slides the window back first, so the highlighted row only
                        // moves once the list is at its top.
                        if (pageIndex > 0) {
                            pageIndex -= 1;
                        } else if (listIndex > 0) {
                            listIndex -= 1;
                        }
                        break;
                }
                break;
            case 4:
                switch (keyCode) {
                    case -7:
                        difficulty = 2;
                        break;
                    case -6:
                        saveStore = new MenuController("stageStore", 2);
                        // Uses pageIndex + listIndex again, so the selection must not change
                        // between choosing the stage in state 2 and saving it here.
                        String meta = stageUrl + "&" + stageAuthor + "&" + stageKey + "&" + stageIds[pageIndex + listIndex];
                        // getBytes uses the platform default encoding, so the stored length is in
                        // bytes of that encoding, not characters.
                        byte[] metaBytes = meta.getBytes();
                        // record layout: length of the metadata, the metadata, then the level bytes
                        byte[] payload = new byte[levelBytes.length + metaBytes.length + 1];
                        // The length takes a single byte, so only its low eight bits are kept.
                        // With 20 bytes of metadata and 500 level bytes the payload is 521 bytes
                        // and the level starts at offset 21.
                        payload[0] = (byte) metaBytes.length;
                        System.arraycopy(metaBytes, 0, payload, 1, metaBytes.length);
                        System.arraycopy(levelBytes, 0, payload, metaBytes.length + 1, levelBytes.length);
                        // The record is committed before the store is closed.
                        saveStore.commit(payload);
                        saveStore.close();
                        break;
                }
                break;
        }
    }

    /**
     * Handles keys on the level list and on the actions of the chosen level.
     */
    private void handleListKeys() {
        switch (listState) {
            case 0:
                switch (keyCode) {
                    case -7:
                        gameMode = 13;
                        debugMode = true;
                        transitionType = 2;
                        setTransition(backgroundImage, -240, Gfx.frameTable[0][0][0], (byte)1);
                        break;
                    case -6:
                    case -5:
                        // Copies the entry's details before switching to the detail panel, which
                        // reads them at the same absolute index.
                        stageUrl = stageTitles[pageIndex + listIndex];
                        stageAuthor = stageAuthors[pageIndex + listIndex];
                        stageKey = levelKeys[pageIndex + listIndex];
                        audioPlayer = new MainMenu(Gfx.screen, 11591910, 40, 90, 160, 130);
                        listState = 1;
                        break;
                    case -4:
                        listIndex = 0;
                        if (pageIndex <= listCount - maxListSize - 1)
                            pageIndex += maxListSize;
                        break;
                    case -3:
                        listIndex = 0;
                        if (pageIndex >= maxListSize) {
                            pageIndex -= maxListSize;
                        } else {
                            pageIndex = 0;
                        }
                        break;
                    case -2:
                        if (listCount > maxListSize) {
                            if (listIndex == maxListSize - 1) {
                                if (pageIndex < listCount - maxListSize){
                             
                                    pageIndex += 1;
                             
                                }
                            }
                            else if (listIndex + pageIndex < listCount - 1) {
                                listIndex += 1;
                            }
                        } else {
                            listIndex += 1;
                            if (listIndex >= listCount - 1) {
                                listIndex = listCount - 1;
                            }
                        }
                        break;
                    case -1:
                        if (pageIndex > 0) {
                            pageIndex -= 1;
                        } else if (listIndex > 0) {
                            listIndex -= 1;
                        }
                        break;
                }
                break;
            case 1:
                switch (keyCode) {
                    case -7:
                        listState = 0;
                        // Dropping audioPlayer closes the detail panel opened when the entry was
                        // chosen.
                        audioPlayer = null;
                        break;
                    case -6:
                    case -5:
                        // Fills the Gfx tables from the chosen entry's bytes before loadLevel is
                        // called.
                        loadLevelData(levelData[pageIndex + listIndex]);
                        gameMode = 12;
                        loadLevel();
                        break;
                    case -2: {
                        // The vote is sent with the entry's levelSizes value; the down-movement
                        // key sends pointEva 1, the up-movement key sends 0.
                        String voteUrl = "http://levels.example" + levelSizes[pageIndex + listIndex] + "&pointEva=" + 1;
                        new HttpTask(voteUrl, 2);
                        break;
                    }
                    case -1: {
                        String voteUrl = "http://levels.example" + levelSizes[pageIndex + listIndex] + "&pointEva=" + 0;
                        new HttpTask(voteUrl, 2);
                        break;
                    }
                }
                break;
        }
    }

    /**
     * Handles keys on the timed screen; confirm keys must be pressed three times.
     */
    private void handleTimerKeys() {
        switch (keyCode) {
            case -7:
            case -5:
            case 53: // '5'
                // Confirm keys act only on the third press, then the counter returns to 0; the
                // soft key at -6 acts on the first press.
                if (++timerFrames == 3)
                {
                    switch (timerChoice) {
                        case 0:
                            unloadImages(15);
                            loadImages(8);
                            gameMode = 3;
                            currentStage = 1;
                            loadLevel();
                            timerFrames = 0;
                            break;
                        case 1:
                            unloadImages(16);
                            loadImages(8);
                            gameMode = 3;
                            currentStage = 1;
                            loadLevel();
                            timerFrames = 0;
                            break;
                    }
                    return;
                }
                break;
            case -6:
                switch (timerChoice) {
                    case 0:
                        unloadImages(15);
                        loadImages(8);
                        gameMode = 3;
                        currentStage = 1;
                        loadLevel();
                        timerFrames = 0;
                        break;
                    case 1:
                        unloadImages(16);
                        loadImages(8);
                        gameMode = 3;
                        currentStage = 1;
                        loadLevel();
                        break;
                }
                break;
        }
    }

    /**
     * Handles keys on the info screen.
     */
    private void handleInfoKeys() {
        switch (keyCode) {
            case -7:
                loadImages(1);
                unloadImages(7);
                gameMode = 13;
                debugMode = true;
                transitionType = 2;
                setTransition(backgroundImage, -240, Gfx.frameTable[0][0][1], (byte)1);
                break;
            case -2:
                downHeld2 = true;
                break;
            case -1:
                needsStart = true;
                break;
        }
    }

    /**
     * Handles keys on the cursor selection screen.
     */
    private void handleCursorKeys() {
        switch (keyCode) {
            case -7:
                unloadImages(5);
                gameMode = 1;
                break;
            case -6:
            case -5:
                // bonus is 1 to 3, one more than the cursor position.
                bonus = cursorIndex + 1;
                cursorIndex = 0;
                loadImages(6);
                unloadImages(1);
                unloadImages(5);
                gameMode = 3;
                currentStage = 0;
                break;
            case -2:
                // The cursor wraps over three positions, 0 to 2, in both directions.
                cursorIndex = ++cursorIndex < 3 ? cursorIndex : 0;
                break;
            case -1:
                cursorIndex = --cursorIndex >= 0 ? cursorIndex : 2;
                break;
        }
    }

    /**
     * Handles keys on the music toggle screen.
     */
    private void handleMusicToggleKeys() {
        switch (keyCode) {
            case -7:
                gameMode = 13;
                debugMode = true;
                transitionType = 1;
                setTransition(backgroundImage, 240, Gfx.frameTable[0][0][1], (byte)1);
                break;
            case -6:
            case -5:
                // Music starts or stops at once to match the new setting.
                musicEnabled = !musicEnabled;
                if (musicEnabled){
                    startMusic();
                 
                }
                else {
                    stopMusic();
                
                }
                break;
        }
    }

    public final void keyPressed(int key){
        // After the canvas was hidden, the first key press only resumes the music, or quits in
        // mode 31; it is neither recorded nor stored as keyCode.
        if(busy){
            busy = false;
            if(gameMode == 31){
                GameMidlet.quitApp();
            }else {
                if(music != null && musicEnabled){
                    try{
                        music.stop();
                        music.start();
                    } catch (MediaException mediaexception){
                        mediaexception.printStackTrace();
                    }
                }
            }
        }else {
            InputHandler.record(key);
            keyCode = key;
        }
    }
    
    private void clearKeyFlags(int key) {
        InputHandler.record(key);
        switch (key) {
            case -4:
            case 54: // '6'
                rightHeld = false;
                break;
            case -3:
            case 52: // '4'
                leftHeld2 = false;
                break;
        }
    }

    public final void keyReleased(int key) {
        InputHandler.record(key);
        switch (gameMode) {
            case 3:
                clearKeyFlags(key);
                break;
            case 17:
                switch (key) {
                    case -2:
                        downHeld2 = false;
                        break;
                    case -1:
                        needsStart = false;
                        break;
                }
                break;
            case 5:
                // Key flags are cleared in mode 5 only while dialogState is 5.
                if (dialogState == 5) {
                    clearKeyFlags(key);
                }
                break;
        }
    }

    private void handleMenuAction(int action) {
        try {
            switch (action)
            {
                case 3:
                    loadImages(3);
                    unloadImages(1);
                    releaseResources(4);
                    gameMode = 5;
                    dialogState = 7;
                    setTransition(backgroundImage2, 240, 39, (byte)0);
                    debugMode = true;
                    transitionType = 1;
                    bonus = 2;
                    autoMoving = false;
                    break;
                case 4:
                    loadImages(4);
                    unloadImages(1);
                    gameMode = 6;
                    pageIndex = 0;
                    difficulty = 5;
                    setTransition(backIcon, 320, Gfx.frameTable[3][0][1], (byte)0);
                    debugMode = true;
                    transitionType = 1;
                    break;
                case 0:
                    loadImages(5);
                    gameMode = 18;
                    break;
                case 5:
                    gameMode = 19;
                    break;
                case 6:
                    difficulty = 5;
                    debugMode = true;
                    transitionType = 1;
                    setTransition(arrowImage, 240, Gfx.frameTable[4][0][1], (byte)1);
                    break;
                case 8:
                    dialogState = 1;
                    break;
                case 9:
                    dialogState = 2;
                    break;
                case 10:
                    dialogState = 3;
                    break;
                case 11:
                    dialogState = 4;
                    break;
                case 12:
                    int dragCount = bulletPool.count;
                    int voteCount = dragPoint.count;
                    dialogState = 5;
                    currentStage = 1;
                    // The level loads only when bulletPool is not empty and dragPoint holds at
                    // least five items; otherwise only dialogState and currentStage change.
                    if (dragCount != 0 && voteCount >= 5) {
                        unloadImages(3);
                        loadImages(8);
                        currentSlot = 0;
                        loadLevel();
                        autoMoving = true;
                    }
                    break;
                case 7:
                    // In the demo the search is not sent and only the dialog flag is set.
                    if (!isDemo) {
                        // pointSearch is optionsTypeIndex + 1, so 1 to 3, and at most 50 results
                        // are requested.
                        String searchUrl = "http://levels.example" + optionsCategoryIndex +
                            "&pointSearch=" + (optionsTypeIndex + 1) +
                            "&pageSize=" + 50 +
                            "&appId=" + 2;
                        new HttpTask(searchUrl, 0);
                        difficulty = 2;
                        audioPlayer = new MainMenu(Gfx.screen, 11591910, 40, 90, 160, 130);
                    } else {
                        isdialog = true;
                    }
                    break;
                case 14:
                    dialogState = 7;
                    setTransition(backgroundImage2, 240, Gfx.frameTable[2][0][1], (byte)0);
                    debugMode = true;
                    transitionType = 1;
                    break;
                case 15:
                    // dataComplete and stopMusic run before gameMode changes and link is called.
                    dataStore.dataComplete();
                    stopMusic();
                    gameMode = 32;
                    GameMidlet.instance.link();
                    break;
                case 13:
                    // Until bossDefeated is set this only raises the dialog flag.
                    if (bossDefeated) {
                        levelMap = new AboutScreen();
                        GameMidlet.dis.setCurrent(levelMap.screen);
                    } else {
                        isdialog = true;
                    }
                    break;
                case 2:
                    loadImages(7);
                    unloadImages(1);
                    audioPlayer = new MainMenu(Gfx.screen, 0, 36, 41, 162, 214);
                    audioPlayer.setText("ТОТЕМ (на языке североамериканских индейцев \"оджибве от-отем\", букв. : его род) - в первобытных верованиях - природный объект: животное, растение, неодушевленный предмет, находящийся в родстве с определенной группой людей.");
                    gameMode = 17;
                    break;
            }
        } catch (Exception ex) {
            ex.printStackTrace();

        }
    }

    /**
     * Reads the level tables; each one is stored as its number of shorts
     * followed by rows of seven shorts. The last two tables are optional.
     */
    private void loadLevelData(byte[] data){
        byteIn = new ByteArrayInputStream(data);
        dataIn = new DataInputStream(byteIn);
        int altSize = 0;
        try {
            int total = dataIn.available();
            int bodySize = readTableSize();
            // A size counts shorts, not rows, so rows = size / 7 and any remainder short is not
            // read.
            Gfx.bodyTable = new short[bodySize / 7][7];
            for (int i1 = 0; i1 < Gfx.bodyTable.length; i1++)
            {
                for (int j1 = 0; j1 < 7; j1++){
                    Gfx.bodyTable[i1][j1] = dataIn.readShort();
                }
             
            }
            int lineSize = readTableSize();
            Gfx.lineTable = new short[lineSize / 7][7];
            for (int l1 = 0; l1 < Gfx.lineTable.length; l1++)
            {
                for (int k3 = 0; k3 < 7; k3++)
                {
                    Gfx.lineTable[l1][k3] = dataIn.readShort();
                }
             
            }
            // Each table costs a 4-byte size plus two bytes per short, so 8 covers the two headers
            // read so far; with bodySize 14 and lineSize 7 the first two tables use 28 + 14 + 8 =
            // 50 bytes, and an alternate table is read only when total exceeds that.
            int remaining1 = total - bodySize * 2 - lineSize * 2 - 8;
            if (remaining1 > 0)
            {
                altSize = readTableSize();
                Gfx.altTable = new short[altSize / 7][7];
                for (int i2 = 0; i2 < Gfx.altTable.length; i2++)
                {
                    for (int l3 = 0; l3 < 7; l3++)
                    {
                        Gfx.altTable[i2][l3] = dataIn.readShort();
                    }
                }
            }
            // The 12 counts three size headers; when no alternate table was read, altSize is still
            // 0 here.
            int remaining2 = total - bodySize * 2 - lineSize * 2 - altSize * 2 - 12;
            if (remaining2 > 0)
            {
                int k2 = readTableSize();
                int auxRows = k2 / 7;
                // The aux table is not reallocated; its rows past auxRows keep their earlier
                // values, and a size needing more rows than it has is rejected.
                if (auxRows > Gfx.auxTable.length)
                {
                    throw new IOException("aux table size");
                }
                for (int i3 = 0; i3 < auxRows; i3++)
                {
                    for (int j3 = 0; j3 < 7; j3++)
                    {
                        Gfx.auxTable[i3][j3] = dataIn.readShort();
                    }
                 
                }
            }
            if (dataIn != null)
            {
                dataIn.close();
            }
            if (byteIn != null)
            {
                byteIn.close();
            }
        } catch (IOException ioexception)
        {
            // On a read error the tables replaced before the failure stay replaced and the rest
            // keep their previous contents.
            ioexception.printStackTrace();
        }

    }

    /**
     * Reads a table size and checks that its rows fit in the remaining data.
     */
    private int readTableSize() throws IOException {
        int size = dataIn.readInt();
        // A row is seven shorts, or 14 bytes; the long cast keeps the product from overflowing,
        // and negative sizes are rejected. A size of 700 gives 100 rows and needs at least 1400
        // bytes left.
        if (size < 0 || (long) (size / 7) * 14 > dataIn.available()) {
            throw new IOException("table size");
        }
        return size;
    }

    /**
     * Called when the canvas is shown on screen.
     */
    public final void showNotify(){
        gameRunning = true;
    }

    /**
     * Called when the canvas is hidden from screen.
     */
    public final void hideNotify(){
        gameRunning = false;
        // Makes the next key press resume the music instead of acting as input.
        busy = true;
        if(music != null && musicEnabled){
            try{
                music.stop();
            } catch(MediaException mediaexception){
                mediaexception.printStackTrace();
            }
        }
    }

    private void stopMusic()
    {
        if(music != null){
            try{
                music.stop();
            } catch(MediaException mediaexception){
                mediaexception.printStackTrace();
            }
        }
    }

    /**
     * After a key press, loads the menu images and music once and opens the main menu.
     */
    private void loadAssets(){
        // Nothing happens until a key has been pressed; keyCode 0 means none yet.
        if(keyCode != 0){
            // Images and music are loaded only on the first call; later calls only reset the
            // overlay state and restart the menu transition.
            if(firstFrame)
            {
                loadImages(1);
                titleImage = Gfx.loadImage("back");
                backImage2 = Gfx.loadImage("last");
                cursorImage2 = Gfx.loadImage("cursor");
                doorImage = Gfx.loadImage("yes");
                keyImage = Gfx.loadImage("no");
                gateImage = Gfx.loadImage("menu6-1");
                activeLogo = Gfx.loadImage("menu6-2");
                musicEnabled = Settings.musicOn;
                playMusic("/res/back.mid");
                if(musicEnabled){
                    startMusic();
                }
                firstFrame = false;
            }
            cachedImage = null;
            overlay = null;
            animBusy = false;
            gameMode = 13;
            debugMode = true;
            transitionType = 1;
            setTransition(backgroundImage, 240, Gfx.frameTable[0][0][1], (byte)1);
            GameMidlet.instance.sc.refresh();
        }
    }

    public static int halfWidth = 120;
    public static int scrollY = 0;
    private boolean leftHeld2 = false;
    private boolean rightHeld = false;
    public boolean running = true;
    private Cell[] cells = null;
    private boolean busy2 = false;
    public static int score = 0;
    public static int GAMESTATE_CHOOSE2 = 0;
    public static int frameCount = 0;
    private static int timerChoice;
    private static int currentSlot;
    public static int bonus;
    private int cursorIndex;
    private Overlay overlay;
    private boolean hasLoaded;
    private boolean dialogOpen;
    private Player music;
    private boolean musicEnabled = false;
    /**
     * Last key pressed; 0 means none.
     */
    private int keyCode = 0;
    private boolean gameWon = false;
    private boolean busy3 = false;
    public static boolean gameRunning = false;
    private boolean needsRedraw = false;
    private boolean dirty = false;
    public static byte gameMode = 0;
    public static boolean isDemo = false;
    public MenuController dataStore;
    private static byte currentStage;
    /**
     * Counts confirm presses on the timed screen; acts at 3.
     */
    private int timerFrames;
    private boolean animBusy = false;
    public static byte dialogState;
    private int animFrame = 0;
    private boolean animating2 = false;
    private boolean autoMoving = false;
    private int startX = 320 - Gfx.cellSize * 3;
    private ItemList bulletPool = new ItemList();
    private ItemList dragPoint = new ItemList();
    public static byte difficulty;
    public byte listState;
    private int optionsCategoryIndex;
    private int optionsTypeIndex;
    public static String[] stageTitles;
    public static String[] stageAuthors;
    public static int[] stageIds;
    /**
     * Row of the selection within the visible page, 0 to maxListSize - 1.
     */
    private static int listIndex;
    /**
     * Rows shown per page; pageIndex and listIndex paging depends on it.
     */
    public static int maxListSize = 9;
    public static int listCount;
    /**
     * Absolute index of the first visible entry.
     */
    private static int pageIndex;
    private static String stageUrl;
    private static String stageAuthor;
    public static String stageKey;
    public static byte[] levelBytes;
    private MenuController saveStore;
    private byte[][] levelData;
    private String[] levelKeys;
    private int[] levelSizes;
    private ByteArrayInputStream byteIn;
    private DataInputStream dataIn;
    private static boolean bossDefeated;
    public AboutScreen levelMap;
    private boolean isdialog;
    private boolean needsStart;
    private boolean downHeld2;
    public MainMenu audioPlayer;
    /**
     * True until loadAssets has done its one-time loading.
     */
    private boolean firstFrame;
    private boolean animating;
    public static boolean debugMode;
    private int animFrame3;
    public static int transitionType;
    private Image backImage2 = null;
    public Image backgroundImage;
    private Image titleImage;
    private Image cursorImage2;
    private Image backIcon;
    private Image arrowImage;
    private Image doorImage;
    private Image keyImage;
    public static Image backgroundImage2;
    private Image gateImage;
    private Image activeLogo;
    private Image cachedImage = null;
    /**
     * Set while the canvas is hidden; cleared by the next key press.
     */
    public boolean busy = false;
}
