/*
 * Shows a browsable catalogue of games and game groups as a state-driven screen on a fixed 176 by
 * 208 area. It can also download catalogue data and logos, and send a game's target text to a
 * number by SMS. The constructor reads application properties and builds gameTable and menuList
 * from packed resources. begin starts a MenuWorker, requests task 4 and shows a loading bar fed by
 * load. From then on, update advances timers and consumes worker results, handleKey turns key
 * codes into state changes, changeState computes every layout value, and paint only draws from
 * those values. The worker reports back through mergeGames, updateFocus, clearCache, taskResult
 * and resultTask, and shares the sync lock; releaseResources stops it and drops the cached images,
 * arrays and fonts.
 */
package com.cyreria.gamestore.moregames;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;

import com.cyreria.gamestore.common.GameCanvas;
import com.cyreria.gamestore.common.GameScreen;

public final class MoreGamesMenu extends GameScreen {

    /**
     * Outcome of an SMS send: -1 when idle, reset to 0 just before sending, and set from outside
     * through setSmsResult. update reacts only to a positive value while in state 11, and state 12
     * picks a text for 1 or 2.
     */
    private int                       smsResult = -1;
    /**
     * True only when the banner mode is not "off" and at least one group survived loading; begin
     * refuses to start the screen otherwise.
     */
    private boolean                   canShow;
    /**
     * Margin around list boxes: a quarter of fontHeight for fonts taller than 10 pixels, otherwise
     * half. For example, fontHeight 16 gives 4 and fontHeight 8 gives 4.
     */
    private int                       pad;
    /**
     * Font ids; 0 means "not loaded", so load loads a font only while its id is 0 and
     * releaseResources resets both to 0.
     */
    private byte                      fontId = 0, smallFontId = 0;
    /**
     * Accumulates 100 per update call in state 11; each time it reaches a multiple of 500 the dot
     * animation advances one step.
     */
    private int                       dotTimer;
    /**
     * Lock and wait/notify object shared with the worker: releaseResources holds it while clearing
     * the worker's pending request and running flag, then notifies it.
     */
    final Object                      sync = new Object();
    /**
     * group indexes menuList and stays -1 until the first nextGroup or previousGroup. item indexes
     * menuList[group]: 0 is the group's own code (used for single-game groups) and 1 onward are
     * member games.
     */
    private int                       group = -1, item = 0;
    /**
     * Direction of the last group change. While either flag is set, changeState(3) moves on to the
     * next or previous group when a game has nothing to show, and the back, left and right keys
     * act on whole groups.
     */
    private boolean                   forward = true, backward = false;
    /**
     * Maps a code (slot 0 of a record) to its Object[] record, for games and groups alike. Slot 1
     * is the name, 2 the extra text, 3 the target, 4 the icon, 5 the logo, 6 "1" for a group shown
     * directly as one game, and 7 "1" for a built-in entry.
     */
    public Hashtable                  gameTable;
    /**
     * Slot 3 of the chosen game or group; state 4 passes it to launchGame when select is pressed.
     */
    private String                    selectedTarget;
    private Command                   okCommand, backCommand;
    /**
     * Set by the constructor from the channel and server-host properties. It decides which games
     * are loaded and whether missing descriptions and logos are marked for download.
     */
    public boolean                    downloadEnabled = false;
    private String                    channel = null, serverHost = null;
    /**
     * Background helper created in begin and dropped in releaseResources; it is null before begin
     * and after release.
     */
    private MenuWorker                worker;
    private boolean                   rebuildGameScreen;
    /**
     * Drive the state 0 progress bar: begin sets loadTotal to 13, and a full run of load advances
     * loadProgress 13 times.
     */
    private int                       loadTotal, loadProgress;
    /**
     * One row per group in display order: element 0 is the group code and the rest are member game
     * codes found in gameTable. Groups whose slot 6 is "1" have a row of length 1.
     */
    private String[][]                menuList;
    public TextBox                    textBox;
    /**
     * Turned on only when the property named by resource entry 29 equals "y", ignoring case. It
     * gates the prompt box, key 48, the number entry box and states 10 to 13.
     */
    private boolean                   smsEnabled = true;
    /**
     * dotStep cycles 0 to 3, and dotOffset is dotStep times dotWidth. Subtracting it from the x of
     * the sending text makes the trailing dots appear to grow.
     */
    private int                       dotStep, dotWidth, dotOffset, sendingTextWidth;
    private String                    sendingText;
    /**
     * Layout of the SMS prompt box on the game screen, computed once per visit in changeState(3).
     * promptX holds each wrapped line's centred x.
     */
    private int                       promptY, promptWidth, promptHeight;
    private int[]                     promptX;
    private String[]                  promptLines;
    /**
     * Controls the one-time notice (state 9) shown before the first worker download (task 0 or 1).
     * It is set when the notice is accepted and cleared by releaseResources.
     */
    private boolean                   noticeShown = false;
    /**
     * Comma-separated group codes, checked with listContains, that get the extra row from resource
     * 6 in their group list.
     */
    private String                    updatableGroups;
    /**
     * Whether the current group list ends with the extra row and/or the target row. handleKey uses
     * them to tell those rows apart from game rows.
     */
    private boolean                   hasUpdateRow, hasTargetRow;
    /**
     * Wrapped hint text, built once and kept until release. It flashes over the logo when the game
     * has a target.
     */
    private String[]                  hintLines;
    private int                       hintY, hintWidth, hintHeight;
    private int[]                     hintX;
    /**
     * hintBlinkOn toggles every 9 update calls; changeState sets it on and resets the counter, so
     * the hint is visible as soon as a screen appears.
     */
    private boolean                   showHint;
    private boolean                   hintBlinkOn = false;
    private int                       hintBlinkTicks = 0;
    /**
     * Per-row data for the locale or group list: wrapped label lines, optional icon, text x and
     * row height, all indexed by row number.
     */
    private String[][]                rows;
    private Image[]                   rowIcons;
    private int[]                     rowX, rowHeights;
    /**
     * selectedRow is the highlighted row and firstRow the first row drawn. rowTop and rowsBottom
     * bound the drawing area, and listTextY is scratch for drawList.
     */
    private int                       selectedRow, firstRow, rowsBottom, rowTop, listTextY;
    private int[]                     lineX;
    private String[]                  textLines;
    /**
     * Layout of the text area on the game and message screens. textLines holds wrapped lines, and
     * lineX holds x positions only for the centred lines. firstLine and visibleLines select the
     * window that is drawn.
     */
    private int                       textWidth, frameWidth, contentTop, contentBottom, contentLeft,
                                      firstLine, visibleLines, firstLineY, rowGap, lineGap, titleY, titleHeight,
                                      fontHeight, smallFontHeight, sideMargin, rowIconLeft, rowIconWidth, rowIconHeight;
    /**
     * Scroll-arrow flags. changeState clears both at entry, then each layout sets them again;
     * listIsScrollable records whether the current list overflows its area.
     */
    private boolean                   canScrollUp, canScrollDown, listIsScrollable;
    /**
     * State to go back to after a message, a cancelled or finished task, or the landscape warning.
     */
    public byte                       returnState;
    /**
     * nextState is entered when the notice (9) or SMS confirmation (13) is accepted. resultTask
     * and taskResult are a worker result that update consumes; both are -1 when nothing is
     * pending.
     */
    public byte                       nextState = -1, resultTask = -1, taskResult = -1;
    /**
     * arrow holds two frames side by side, each arrowHalfWidth wide, for the left and right
     * navigation arrows. smallArrow holds two stacked frames, each smallArrowHeight tall, for the
     * list and message scroll arrows.
     */
    private Image                     arrow, btnL, btnR, smallArrow;
    private boolean                   arrowBobOn = false;
    private int                       arrowBobTicks = 0;
    /**
     * arrowSize is the half-width of the triangles drawn by hand on the game screen, derived from
     * the small font: smallFontHeight 10 gives 4.
     */
    private int                       arrowHalfWidth, arrowFullHeight, arrowSize, smallArrowWidth, smallArrowHeight;
    /**
     * Sprite sheets. frameCorners, boxCorners and selectionCorners hold four corners in a 2 by 2
     * grid, and progressBar holds seven tiles in a row. placeholderLogo stands in when a game has
     * no logo.
     */
    public Image                      frameCorners, progressBar, placeholderLogo, boxCorners, selectionCorners;
    /**
     * Corner sizes are half a sprite sheet's width; the bar tile is a seventh of the progress
     * image's width.
     */
    private int                       frameCornerSize, boxCornerSize, barWidth, barHeight;
    private Image                     logo;
    /**
     * logoX and logoY centre the current logo inside the thumbnail frame at frameX and frameY. The
     * frame size comes from resource entry 35 in load.
     */
    private int                       logoX, logoY, frameX, frameY, thumbWidth, thumbHeight;
    /**
     * focus is set by updateFocus when the worker's record is the one on screen. logoDownloading
     * makes paint show a progress bar in place of the logo.
     */
    private boolean                   focus, logoDownloading;
    private int                       leftSoftX, rightSoftX, screenBottom, navArrowY, arrowX;
    /**
     * Exactly "wap", "static" or "off" after the constructor. "static" sends target and hint
     * selections to the website message (state 5) instead of the launch prompt (state 4).
     */
    private String                    bannerMode;
    private String                    websiteUrl = null;

    /**
     * Builds gameTable from resource sections 1 (games) and 2 (groups) of "/gs_moregames.bin",
     * then menuList from the group order in resource entry 47. Each part runs only while its
     * target is null, so the repeat call from load reuses the constructor's work.
     */
    private void loadGames() {
        String memberCsv;
        // updatableGroups is read only when downloading is on. It lists the group codes that get the extra
        // row.
        if (downloadEnabled && updatableGroups == null) {
            updatableGroups = GameCanvas.instance.translate(GameCanvas.readResourceEntry(48, true));
            if (updatableGroups != null) {
                updatableGroups = updatableGroups.trim();
            }
        }
        if (gameTable == null) {
            gameTable = new Hashtable();
            Object[] rawResult;
            // Game records: an empty slot 2 becomes null and slot 3 is translated. Without
            // downloading, only built-in games (slot 7 "1") are kept.
            rawResult = (Object[]) GameCanvas.readResource(1, "/gs_moregames.bin", "common");
            for (int gameNum = 0; gameNum < rawResult.length; gameNum++) {
                Object[] mainGame = (Object[]) rawResult[gameNum];
                if ("".equals(mainGame[2])) {
                    mainGame[2] = null;
                }
                mainGame[3] = GameCanvas.instance.translate(mainGame[3]);
                // Whether a game is kept depends on downloadEnabled, which is why the constructor
                // sets that flag before the first call.
                if (downloadEnabled || "1".equals(mainGame[7])) {
                    gameTable.put(mainGame[0], mainGame);
                }
            }
            rawResult = (Object[]) GameCanvas.readResource(2, "/gs_moregames.bin", "common");
            for (int gameNum = 0; gameNum < rawResult.length; gameNum++) {
                Object[] bundleRecord = (Object[]) rawResult[gameNum];
                if ("".equals(bundleRecord[2])) {
                    bundleRecord[2] = null;
                }
                bundleRecord[3] = GameCanvas.instance.translate(bundleRecord[3]);
                // The member list is looked up under a key made of resource entry 31 followed by
                // the group code; its translation is a comma-separated list of game codes. A null
                // translation leaves the group with no members.
                memberCsv = (String) GameCanvas.readResourceEntry(31, true);
                memberCsv = GameCanvas.instance.translate(new StringBuffer().append(memberCsv).append(bundleRecord[0])
                                                                                  .toString());
                Vector bundleItems = new Vector();
                if (memberCsv != null) {
                    Vector members = GameCanvas.splitString(memberCsv, ',');
                    for (int refGameNum = 0; refGameNum < members.size(); refGameNum++) {
                        if (gameTable.containsKey(members.elementAt(refGameNum)))
                            bundleItems.addElement(members.elementAt(
                                    refGameNum));
                    }
                }
                // A group is kept only when it has at least one known member, or is listed in
                // updatableGroups. Members are checked against the games kept above, so games must be
                // loaded before groups.
                if (GameCanvas.listContains(updatableGroups, (String) bundleRecord[0]) ||
                    bundleItems.size() > 0) {
                    gameTable.put(bundleRecord[0], bundleRecord);
                }
            }
        }
        // Group codes come from the comma-separated order list. Codes without a record in
        // gameTable are dropped, and the rest keep their listed order.
        if (menuList == null) {
            String groupCsv = GameCanvas.instance.translate(
                    GameCanvas.readResourceEntry(47, true));
            if (groupCsv != null) {
                Vector bundles = GameCanvas.splitString(groupCsv, ',');
                // clear deleted items
                for (int ax = 0; ax < bundles.size(); ) {
                    // The index advances only when the code is kept, so runs of missing codes are
                    // all removed. For example, [A, x, y, B] loses x, then y slides into the same
                    // index and is removed as well.
                    if (!gameTable.containsKey(
                            bundles.elementAt(ax))) {
                        bundles.removeElementAt(ax);
                    } else {
                        ax++;
                    }
                }
                for (int ax = 0; ax < bundles.size(); ax++) {
                    if (!gameTable.containsKey(
                            bundles.elementAt(ax))) {
                        bundles.removeElementAt(ax);
                    }
                }
                // Direct-display groups (slot 6 "1") get only their own code. The others get their
                // code followed by the listed members still present in gameTable, in list order.
                menuList = new String[bundles.size()][];
                for (int gameNum = 0; gameNum < bundles.size(); gameNum++) {
                    String bundleCode = (String) bundles.elementAt(gameNum);
                    Object[] bundleInfo = (Object[]) gameTable.get(bundleCode);
                    if ("1".equals(bundleInfo[6])) {
                        menuList[gameNum] = new String[1];
                        menuList[gameNum][0] = bundleCode;
                        continue;
                    }
                    memberCsv = (String) GameCanvas.readResourceEntry(31, true);
                    memberCsv = GameCanvas.instance.translate(new StringBuffer().append(memberCsv).append(bundleCode)
                                                                                      .toString());
                    Vector members = new Vector();
                    if (memberCsv != null) {
                        Vector read = GameCanvas.splitString(memberCsv, ',');
                        for (int refGameNum = 0; refGameNum < read.size();
                                     refGameNum++) {
                            if (gameTable.containsKey(read.
                                    elementAt(refGameNum)))
                                members.addElement(read.elementAt(
                                        refGameNum));
                        }
                    }
                    // Element 0 is the group code, so a group with three known members gets a row
                    // of length 4.
                    menuList[gameNum] = new String[members.size() + 1];
                    menuList[gameNum][0] = bundleCode;
                    for (int refGameNum = 0; refGameNum < members.size();
                                 refGameNum++) {
                        menuList[gameNum][refGameNum + 1] =
                            (String) members.
                            elementAt(refGameNum);
                    }
                }
            }
        }
    }

    /**
     * Reads the application properties once. The banner mode becomes exactly "wap", "static" or
     * "off". Downloading (downloadEnabled) is enabled only when both a channel other than "off" and a
     * server host are given.
     */
    public MoreGamesMenu() {
        // Resource entry 34 names the property that holds the banner mode. Matching ignores case,
        // so "Static" becomes "static", and any other non-empty value becomes "off".
        String property = (String) GameCanvas.readResourceEntry(34, true);
        bannerMode = GameCanvas.instance.host.getProperty(property);
        if (bannerMode != null && bannerMode.length() != 0) {
            if ("wap".toLowerCase().equals(bannerMode.toLowerCase())) {
                bannerMode = "wap";
            } else if ("static".toLowerCase().equals(bannerMode.toLowerCase())) {
                bannerMode = "static";
            } else {
                bannerMode = "off";
            }
        } else {
            bannerMode = "off";
        }
        // The channel property is read only when resource entry 28 names one; otherwise channel
        // stays null and downloading stays off.
        if ((property = (String) GameCanvas.readResourceEntry(28, true)) != null) {
            channel = GameCanvas.instance.host.getProperty(property);
        }
        serverHost = GameCanvas.instance.host.getProperty((String)
                                              GameCanvas.readResourceEntry(37,
                true));
        // When either value is missing, downloading is turned off entirely, and the channel is
        // cleared so the worker gets null.
        if (channel == null || channel.trim().length() == 0 ||
            channel.toLowerCase().equals("off".
                                         toLowerCase()) ||
            serverHost == null || serverHost.length() == 0) {
            channel = null;
            downloadEnabled = false;
        } else {
            downloadEnabled = true;
        }
        // loadGames runs after downloadEnabled is known, because downloadEnabled decides which games are
        // kept.
        loadGames();
        // Requires the groups built by loadGames, so it must follow that call.
        canShow = !"off".equals(bannerMode) && menuList != null &&
                   menuList.length > 0;
        property = (String) GameCanvas.readResourceEntry(29, true);
        // SMS is enabled only for a property value of "y" in either case; a missing property or
        // any other value turns it off.
        if ((property = GameCanvas.instance.host.getProperty(property)) != null && "Y".toLowerCase().equals(property.toLowerCase())) {
            smsEnabled = true;
        } else {
            smsEnabled = false;
        }
        // websiteUrl may be null; changeState(3) then suppresses the hint in static banner mode.
        websiteUrl = GameCanvas.instance.translate(GameCanvas.readResourceEntry(49, true));
    }

    /**
     * Loads images, fonts and commands, configures the worker, then chooses a locale and opens the
     * first group. Each stage bumps loadProgress for the state 0 bar. Any exception aborts the
     * remaining steps without a message, so the screen stays wherever it was.
     */
    public final void load() {
        loadGames();
        loadProgress++;
        try {
            // Thumbnail size is given as "WIDTHxHEIGHT".
            String thumbSize = (String) GameCanvas.readResourceEntry(35, true);
            // A badly formed size keeps the previous thumbWidth and thumbHeight.
            try {
                // For example, "64x48" gives 64 and 48. A value with no 'x' makes substring(0, -1)
                // throw, and the catch leaves the old sizes.
                thumbWidth = Integer.parseInt(thumbSize.substring(0,
                        thumbSize.indexOf('x')));
                thumbHeight = Integer.parseInt(thumbSize.substring(thumbSize.indexOf('x') + 1,
                        thumbSize.length()));
            } catch (Exception ex) {
            }
            loadProgress++;

            if (arrow == null) {
                arrow = (Image) GameCanvas.readResourceEntry(39, true);
            }
            // Half the width because the sheet holds the left and right frames side by side.
            arrowHalfWidth = arrow.getWidth() / 2;
            arrowFullHeight = arrow.getHeight();
            loadProgress++;
            if (smallArrow == null) {
                smallArrow = (Image) GameCanvas.readResourceEntry(38, true);
            }
            // Half the height because the sheet holds two stacked frames.
            smallArrowWidth = smallArrow.getWidth();
            smallArrowHeight = smallArrow.getHeight() / 2;
            loadProgress++;

            if (btnL == null) {
                btnL = (Image) GameCanvas.readResourceEntry(36, true);
            }
            loadProgress++;
            if (btnR == null) {
                btnR = (Image) GameCanvas.readResourceEntry(41, true);
            }
            loadProgress++;

            if (boxCorners == null) {
                boxCorners = (Image) GameCanvas.readResourceEntry(33, true);
                // The corner size is computed only when the sheet is first read, since the sheet
                // and its size are released together.
                boxCornerSize = boxCorners.getWidth() / 2;
            }
            loadProgress++;
            if (selectionCorners == null) {
                selectionCorners = (Image) GameCanvas.readResourceEntry(42,
                        true);
            }
            loadProgress++;

            if (frameCorners == null) {
                frameCorners = (Image) GameCanvas.readResourceEntry(26, true);
                frameCornerSize = frameCorners.getWidth() / 2;
            }
            loadProgress++;

            // Soft keys are drawn from the bottom edge, so the taller button decides where content
            // must stop. For example, a 20 pixel button gives screenBottom 188.
            int softKeyHeight = btnL.getHeight() > btnR.getHeight() ? btnL.getHeight()
                    : btnR.getHeight();
            if (btnL.getWidth() > btnR.getWidth()) {
                btnL.getWidth();
            } else {
                btnR.getWidth();
            }
            screenBottom = 208 - softKeyHeight;
            leftSoftX = 0;
            // Places the right button flush with the right edge of the 176 pixel area.
            rightSoftX = 176 - btnR.getWidth();
            loadProgress++;

            if (smallFontId == 0) {
                smallFontId = GameCanvas.instance.loadFixedFont(new int[]{13, 5}, 7);
            }
            loadProgress++;
            if (fontId == 0) {
                fontId = GameCanvas.instance.loadFixedFont(new int[]{23, 16}, 11);
            }
            loadProgress++;
            smallFontHeight = GameCanvas.instance.fontHeights[smallFontId];
            fontHeight = GameCanvas.instance.fontHeights[fontId];
            // pad is recomputed on every load because the fonts may have changed after
            // releaseResources.
            pad = fontHeight > 10 ? fontHeight / 4 : fontHeight / 2;

            // For example, smallFontHeight 12 gives triangles with half-width 5.
            arrowSize = smallFontHeight / 2 - 1;
            dotWidth = GameCanvas.instance.stringWidth(".", fontId);

            // The server is set only when downloading is on. The channel is passed either way, and
            // is null when downloading is off.
            if (downloadEnabled) {
                worker.setServer(serverHost);
            }
            String cacheMode = (String)
                           GameCanvas.readResourceEntry(45,
                    true);
            worker.setChannel(channel);
            worker.setCacheMode(cacheMode);

            if (okCommand == null) {
                okCommand = new Command("Ok", Command.OK, 1);
            }
            if (backCommand == null) {
                backCommand = new Command("Back", Command.BACK, 1);
            }
            loadProgress++;

            // Locale choice. With no host language, the current locale is kept if there is one,
            // otherwise the user picks from the list (state 1). A host language matching the
            // current locale is used as is. A different host language is adopted only if it is in
            // the list, otherwise the picker is shown.
            String current = GameCanvas.locale;
            String lang;
            if ((lang = GameCanvas.instance.host.getLanguage()) == null) {
                if (current != null) {
                    // group is -1 here, so nextGroup lands on group 0 and opens its list or game
                    // screen.
                    reloadGroups();
                    nextGroup();
                    return;
                }
                returnState = 1;
                changeState((byte) 1);
                return;
            }
            if (!lang.equals(current)) {
                String[] localeCodes = GameCanvas.vectorToArray(GameCanvas.splitString(
                        "en,fr,it,de,es,nl,pt ", ','));

                int localeIndex = -1;
                // Setting i past the end stops the scan at the first match.
                for (int i = 0; i < localeCodes.length; i++) {
                    if (localeCodes[i].equals(lang)) {
                        localeIndex = i;
                        i = localeCodes.length;
                    }
                }
                if (localeIndex != -1) {
                    GameCanvas.locale = localeCodes[localeIndex];
                    reloadGroups();
                    nextGroup();
                    return;
                }
                returnState = 1;
                changeState((byte) 1);
            } else {
                reloadGroups();
                nextGroup();
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Returns false, doing nothing, when canShow is false. Otherwise it starts a fresh worker and
     * shows the loading bar (state 0) until later work changes the state.
     */
    public final boolean begin(Object[] args) {
        if (!canShow) {
            return false;
        }

        System.gc();

        // Read here rather than in load because state 0 draws the bar before load has run. Seven
        // tiles sit side by side, so each is a seventh of the width.
        if (progressBar == null) {
            progressBar = (Image) GameCanvas.readResourceEntry(46, true);
            barWidth = progressBar.getWidth() / 7;
            barHeight = progressBar.getHeight();
        }

        worker = new MenuWorker(this);
        worker.start();

        // Number of loadProgress steps taken by load().
        loadTotal = 13;
        loadProgress = 0;

        // Task 4 is the first request of every run; it is queued before state is set to 0.
        worker.request((byte) 4, null);
        state = 0;
        return true;
    }

    /**
     * Stops the worker and drops every cached image, array and font, leaving state 15, which paint
     * draws as a blank screen. The pending request and running flag are cleared under sync, and
     * the lock notified, before shutdown is called.
     */
    public final void releaseResources() {
        synchronized (sync) {
            worker.pending = null;
            worker.running = false;
            sync.notify();
        }
        noticeShown = false;
        // worker becomes null here, so the methods that use it must not run again before the next
        // begin.
        worker.shutdown();
        worker = null;

        if (gameTable != null) {
            gameTable.clear();
            gameTable = null;
        }
        if (menuList != null) {
            for (int i = 0; i < menuList.length; i++) {
                for (int j = 0; j < menuList[i].length; j++) {
                    menuList[i][j] = null;
                }
            }
            menuList = null;
        }
        if (rowIcons != null) {
            for (int i = 0; i < rowIcons.length; i++) {
                rowIcons[i] = null;
            }
            rowIcons = null;
        }
        rowHeights = null;
        if (textLines != null) {
            for (int i = 0; i < textLines.length; i++) {
                textLines[i] = null;
            }
            textLines = null;
        }
        smallArrow = null;
        arrow = null;
        selectionCorners = null;
        boxCorners = null;
        frameCorners = null;
        btnR = null;
        btnL = null;
        progressBar = null;
        placeholderLogo = null;
        logo = null;
        if (promptLines != null) {
            for (int i = 0; i < promptLines.length; i++) {
                promptLines[i] = null;
            }
            promptLines = null;
        }
        if (hintLines != null) {
            for (int i = 0; i < hintLines.length; i++) {
                hintLines[i] = null;
            }
            hintLines = null;
        }
        hintX = null;

        // Forces the fonts to reload next time.
        GameCanvas.instance.clearFontCache();
        smallFontId = 0;
        fontId = 0;

        // Reset so the next run's first nextGroup starts at group 0.
        group = -1;
        System.gc();
        state = 15;
    }

    /**
     * Per-tick housekeeping: checks orientation, ages the active worker task, applies a finished
     * worker result, runs the SMS animation and toggles the blink timers. Timers advance in steps
     * of 100.
     */
    public final void update() {
        // Landscape orientation shows a warning screen.
        if (32 * (GameCanvas.instance.height - GameCanvas.instance.width) < 0) {
            if (state != 6) {
                // The current state is saved so that turning back to portrait restores it through
                // changeState(returnState).
                returnState = state;
                changeState((byte) 6);
            }
        } else if (state == 6) {
            changeState(returnState);
        }
        // While a task is active (activeTask is 0 or more), each call subtracts 100 from the
        // worker's timeout, and once it drops below zero the task is flagged as cancelled. For
        // example, a timeout of 3000 is cancelled on the 31st call.
        if (MenuWorker.activeTask >= 0) {
            worker.timeout -= 100;
            if (worker.timeout < 0) {
                worker.cancelled = true;
            }
        }
        // A timed-out task 0 or 1 also leaves its progress screen at once, without waiting for a
        // result.
        if (MenuWorker.activeTask >= 0 && worker.timeout < 0 && (state == 7 || state == 8)) {
            changeState(returnState);
        }
        // resultTask names which task a result belongs to (0, 1 or 2). The result is consumed only
        // in the matching state, and both values are reset afterwards so the same result is not
        // handled twice.
        if (state == 7 && resultTask == 0 && taskResult >= 0) {
            // Task 0: result 1 shows the message screen 14, and any other result returns to the
            // previous state.
            if (taskResult == 1) {
                changeState((byte) 14);
            } else {
                changeState(returnState);
            }
            taskResult = -1;
            resultTask = -1;
        } else if (state == 8 && resultTask == 1 && taskResult >= 0) {
            // Task 1: result 1 shows message 14, result 2 returns, and any other result rebuilds
            // the game screen with the fetched details.
            if (taskResult == 1) {
                changeState((byte) 14);
            } else if (taskResult == 2) {
                changeState(returnState);
            } else {
                changeState((byte) 3);
            }
            taskResult = -1;
            resultTask = -1;
        } else if (state == 3 && resultTask == 2 && taskResult >= 0) {
            // Task 2 (logo download) is applied only if the downloaded record still has focus.
            // Result 1 clears slot 5 so the rebuilt screen shows the placeholder; otherwise the
            // rebuild reads the record's current slot 5.
            if (focus) {
                if (taskResult == 1) {
                    Object[] menuItem = null;
                    try {
                        menuItem = (Object[]) gameTable.get(
                                menuList[group][item]);
                    } catch (Exception ex) {
                    }
                    // The lookup sits in a try because menuList or item may have changed while the
                    // task ran.
                    if (menuItem != null) {
                        menuItem[5] = null;
                    }
                }
                changeState((byte) 3);
            }
            taskResult = -1;
            resultTask = -1;
        }
        // rebuildGameScreen asks for the current game screen to be rebuilt on the next tick, but only while
        // that game still has focus.
        if (rebuildGameScreen) {
            rebuildGameScreen = false;
            if (state == 3 && focus) {
                changeState((byte) 3);
            }
        }

        // A positive smsResult moves to the result screen immediately through changeStateNow, and
        // smsResult is then reset to -1.
        if (smsEnabled && state == 11) {
            if (smsResult > 0) {
                changeStateNow((byte) 12);
                smsResult = -1;
            }
            // Animate the dots while sending.
            dotTimer += 100;
            // Every fifth call (dotTimer reaching 500) advances dotStep through 0, 1, 2, 3, 0.
            // With dotWidth 3, step 2 gives dotOffset 6.
            if (dotTimer % 500 == 0) {
                dotStep++;
                if (dotStep == 4) {
                    dotStep = 0;
                }
                dotTimer = 0;
            }
            dotOffset = dotStep * dotWidth;
        }

        // arrowBobOn flips every 5 ticks and drives the bobbing of the arrows. hintBlinkOn flips every 9
        // ticks and makes the hint flash.
        arrowBobTicks++;
        if (arrowBobTicks > 4) {
            arrowBobOn = !arrowBobOn;
            arrowBobTicks = 0;
        }

        hintBlinkTicks++;
        if (hintBlinkTicks > 8) {
            hintBlinkOn = !hintBlinkOn;
            hintBlinkTicks = 0;
        }
    }

    /**
     * Code 1 selects, 2 goes back, 3 and 4 step forward and back through items or groups, 5 and 6
     * scroll up and down, and 48 starts the SMS flow on the game screen. What each code does
     * depends on the current state.
     */
    public final void handleKey(int cmd) {
        switch (cmd) {
        case 1:
            switch (state) {
            case 1:
                // Row order in state 1 matches this code list, so selectedRow picks the locale
                // directly.
                GameCanvas.locale = GameCanvas.vectorToArray(
                        GameCanvas.splitString("en,fr,it,de,es,nl,pt ", ','))[selectedRow];
                reloadGroups();
                nextGroup();
                break;
            case 2:
                returnState = state;
                backward = false;
                forward = false;
                // Row order is member games, then the optional extra row, then the optional target
                // row. For example, 3 games with both extra rows give 5 rows: the extra row is 3
                // and the target row 4; without the target row the extra row is 4.
                if ((hasUpdateRow && hasTargetRow &&
                     selectedRow == rows.length - 2) || (hasUpdateRow &&
                             !hasTargetRow && selectedRow == rows.length -
                             1)) {
                    // The first download is preceded by the notice (state 9); nextState 7 makes
                    // accepting it continue to task 0.
                    if (!noticeShown) {
                        nextState = 7;
                        changeState((byte) 9);
                    } else {
                        changeState((byte) 7);
                    }
                } else if (hasTargetRow && selectedRow == rows.length - 1) {
                    // The target row uses the group record's own slot 3.
                    selectedTarget = (String)
                                     ((Object[]) gameTable.get(menuList[group][0]))[
                            3];
                    if (bannerMode != null &&
                        "static".toLowerCase().equals(bannerMode.toLowerCase())) {
                        changeState((byte) 5);
                    } else {
                        changeState((byte) 4);
                    }
                } else {
                    // Rows are offset by one from menuList because element 0 is the group code.
                    // Clearing both direction flags makes changeState(3) fall back to the list or
                    // the launch prompt when the game has nothing to show, instead of skipping to
                    // another group.
                    item = selectedRow + 1;
                    backward = false;
                    forward = false;
                    changeState((byte) 3);
                }
                break;
            case 3:
                // Select does something on the game screen only when the hint is shown, which
                // requires a target in slot 3.
                if (showHint) {
                    returnState = state;
                    selectedTarget = (String)
                                     ((Object[]) gameTable.get(menuList[group][item]))[
                            3];
                    if (bannerMode != null &&
                        "static".toLowerCase().equals(bannerMode.toLowerCase())) {
                        changeState((byte) 5);
                    } else {
                        changeState((byte) 4);
                    }
                }
                break;
            case 4:
                try {
                    // Any failure while launching, errors included, falls back to the website
                    // message (state 5).
                    GameCanvas.instance.launchGame(selectedTarget);
                } catch (Throwable t) {
                    changeState((byte) 5);
                }
                break;
            case 9:
                noticeShown = true;
                // falls through
            case 13:
                // Accepting the notice or the SMS confirmation continues to the state stored in
                // nextState.
                changeState(nextState);
                break;
            case 10:
                // The number is cut to 12 characters. Sending goes ahead only when something was
                // entered; the state change is applied at once and the canvas displayed again.
                String str = textBox.getString();
                if (textBox.getString().length() > 12) {
                    str = str.substring(0, 12);
                }
                textBox.setString(str);

                if (textBox.getString().length() > 0) {
                    changeStateNow((byte) 11);
                    GameCanvas.instance.setDisplay(GameCanvas.instance);
                }
                break;
            default:
                break;
            }
            return;
        case 2:
            // Back leaves the whole menu from the locale list, the group list, or a game screen
            // reached by changing group. Elsewhere it returns one level: the game screen returns
            // to its list row, message screens return to returnState, and a running task is
            // cancelled.
            if (state != 1 && state != 2 && (state != 3 || !forward && !backward)) {
                if (state == 3) {
                    selectedRow = item - 1;
                    changeState((byte) 2);
                    return;
                }
                // When the notice came up while changing group, back continues in the same
                // direction and skips that group, instead of reopening it.
                if (state == 9) {
                    if (forward) {
                        nextGroup();
                        return;
                    }
                    if (backward) {
                        previousGroup();
                        return;
                    }
                    changeState(returnState);
                    return;
                }
                if (state != 7 && state != 8) {
                    if (state == 14) {
                        if (forward) {
                            nextGroup();
                            return;
                        }
                        if (backward) {
                            previousGroup();
                            return;
                        }
                        changeState(returnState);
                        return;
                    }
                    if (state == 10) {
                        changeState(returnState);
                        GameCanvas.instance.setDisplay(GameCanvas.instance);
                        return;
                    }
                    if (state != 6) {
                        changeState(returnState);
                        return;
                    }
                    break;
                }
                // Cancelling a catalogue download (task 0) flags the worker and goes back to the
                // group list on the same row.
                if (state == 7 && MenuWorker.activeTask == 0) {
                    worker.cancelled = true;
                    item = selectedRow + 1;
                    changeState((byte) 2);
                    return;
                }
                // item 0 means a direct-display group with no list to return to, so cancelling its
                // details download moves on to the next group.
                if (state == 8 && MenuWorker.activeTask == 1) {
                    worker.cancelled = true;
                    if (item == 0) {
                        nextGroup();
                        return;
                    }
                    item = selectedRow + 1;
                    changeState((byte) 2);
                    return;
                }
                break;
            }
            // Leave the menu.
            GameCanvas.instance.host.exit(0);
            GameCanvas.instance.removeScreen(0, false);
            return;
        case 3:
            // Only the group list and a game screen reached by changing group move to the next
            // group. A game screen opened from a list row steps through that group's games
            // instead.
            if (state != 2 && (state != 3 || !forward && !backward)) {
                if (state == 3) {
                    // Wraps from the last game to the first. For example, with 3 games (row length
                    // 4), item 3 goes to 1.
                    if (item < menuList[group].length - 1) {
                        item++;
                    } else {
                        item = 1;
                    }
                    selectedRow = item - 1;
                    changeState((byte) 3);
                    return;
                }
                break;
            }
            nextGroup();
            return;
        case 4:
            // Mirror of the forward case: wraps from the first game to the last and keeps
            // selectedRow matching the item.
            if (state != 2 && (state != 3 || !forward && !backward)) {
                if (state == 3) {
                    if (item > 1) {
                        item--;
                    } else {
                        item = menuList[group].length - 1;
                    }
                    selectedRow = item - 1;
                    changeState((byte) 3);
                    return;
                }
                break;
            }
            previousGroup();
            return;
        case 5:
            if (state != 1 && state != 2) {
                // On text screens it scrolls by one line. In lists it moves the selection, and
                // reaching the top visible row also scrolls the list by one row.
                if (canScrollUp) {
                    firstLine--;
                    canScrollUp = firstLine > 0;
                    // Down stays possible while lines remain below the window. For example, 10
                    // lines with 6 visible allow firstLine up to 4.
                    canScrollDown = firstLine < textLines.length - visibleLines;
                    return;
                }
                break;
            }
            if (selectedRow > 0) {
                if (selectedRow == firstRow) {
                    firstRow--;
                }
                selectedRow--;
                canScrollUp = listIsScrollable && selectedRow > 0;
                canScrollDown = listIsScrollable &&
                                selectedRow < rowHeights.length;
                return;
            }
            break;
        case 6:
            if (state != 1 && state != 2) {
                if (canScrollDown) {
                    firstLine++;
                    canScrollDown = firstLine < textLines.length - visibleLines;
                    canScrollUp = firstLine > 0;
                    return;
                }
                break;
            }
            moveDown();
            return;
        case 48:
            // Opens the SMS confirmation (state 13) from the game screen; accepting it opens the
            // number entry box (state 10).
            if (smsEnabled && state == 3) {
                returnState = state;
                nextState = 10;
                changeState((byte) 13);
            }
            break;
        default:
            break;
        }
    }

    /**
     * Draws a rounded, shaded box. The sprite holds four corners in quarters of boxCornerSize squares;
     * each corner is clipped and the sprite shifted so the right quarter shows. The top half, a 2
     * pixel band at the centre and the lower half take their colours from the arguments. The clip
     * is reset to the full screen at the end.
     */
    private void drawBox(Graphics graphics, int left, int y, int width,
                                   int height, int upperEdgeColor, int upperFillColor, int bandColor,
                                   int lowerFillColor, int bottomLineColor, int lowerEdgeColor, Image sprite) {
        // Corners
        y++;
        // The sprite is drawn so that the matching quarter falls inside each corner's clip. For
        // the bottom corners it is shifted up by a full sheet height, which brings its lower row
        // into the clip.
        graphics.setClip(left, y, boxCornerSize, boxCornerSize);
        graphics.drawImage(sprite, left, y, 0);
        graphics.setClip(left, y + height - boxCornerSize, boxCornerSize, boxCornerSize);
        graphics.drawImage(sprite, left, y + height - (2 * boxCornerSize), 0);
        graphics.setClip(left + width - boxCornerSize, y, boxCornerSize, boxCornerSize);
        graphics.drawImage(sprite, left + width - (2 * boxCornerSize), y, 0);
        graphics.setClip(left + width - boxCornerSize, y + height - boxCornerSize, boxCornerSize,
                         boxCornerSize);
        graphics.drawImage(sprite, left + width - (2 * boxCornerSize),
                           y + height - (2 * boxCornerSize), 0);
        // Edges and fills are clipped to the box, so nothing spills past its rounded outline.
        graphics.setClip(left, y, width, height);
        // Left and right edges
        int innerStart = y + boxCornerSize;
        int innerEnd = y + height - boxCornerSize;
        int center = y + (height / 2);
        // Vertical edges and side fills are drawn only when the box is taller than two corners; a
        // shorter box shows just its corners.
        if (innerStart < innerEnd) {
            graphics.setColor(14869218);
            graphics.drawLine(left, innerStart, left, innerEnd);

            graphics.setColor(upperEdgeColor);
            graphics.drawLine(left + 1, innerStart, left + 1, center);
            graphics.drawLine(left + width - 1, innerStart, left + width - 1,
                              center);

            graphics.setColor(lowerEdgeColor);
            graphics.drawLine(left + 1, innerEnd, left + 1,
                              center);
            graphics.drawLine(left + width - 1, innerEnd, left + width - 1,
                              center);

            graphics.setColor(upperFillColor);
            graphics.fillRect(left + 2, innerStart, width - 3, center - innerStart);

            graphics.setColor(bandColor);
            graphics.fillRect(left + 2, center, width - 3, 2);

            graphics.setColor(lowerFillColor);
            graphics.fillRect(left + 2, center + 2, width - 3,
                              innerEnd - center - 2);
        }

        // Body between the corners
        innerStart = left + boxCornerSize;
        innerEnd = left + width - boxCornerSize;
        // The middle strip is drawn only when the box is wider than two corners. Its bottom five
        // rows hold a fixed shaded edge.
        if (innerEnd > innerStart) {
            graphics.setColor(upperEdgeColor);
            graphics.drawLine(innerStart, y, innerEnd, y);

            graphics.setColor(upperFillColor);
            graphics.fillRect(innerStart, y + 1, innerEnd - innerStart, center - y - 1);

            graphics.setColor(bandColor);
            graphics.fillRect(innerStart, center, innerEnd - innerStart, 2);

            graphics.setColor(lowerFillColor);
            graphics.fillRect(innerStart, center + 2, innerEnd - innerStart,
                              y + height - center - 6);

            // These five bottom lines form the box's lower rim; the last three use fixed colours
            // whatever the arguments.
            graphics.setColor(bottomLineColor);
            graphics.drawLine(innerStart, y + height - 5, innerEnd, y + height - 5);

            graphics.setColor(lowerEdgeColor);
            graphics.drawLine(innerStart, y + height - 4, innerEnd, y + height - 4);

            graphics.setColor(11382189);
            graphics.drawLine(innerStart, y + height - 3, innerEnd, y + height - 3);

            graphics.setColor(12763842);
            graphics.drawLine(innerStart, y + height - 2, innerEnd, y + height - 2);

            graphics.setColor(14737632);
            graphics.drawLine(innerStart, y + height - 1, innerEnd, y + height - 1);
        }

        // Later drawing assumes a full-screen clip, which is why it is restored here.
        graphics.setClip(0, 0, 176, 208);
    }

    /**
     * Draws the locale list or group list: bobbing scroll arrows, the title box, then the rows
     * from firstRow until one would end past rowsBottom.
     */
    private void drawList(Graphics g) {
        g.setClip(0, 0, 176, 208);
        // Arrows bob by an eighth of their frame height while arrowBobOn is set.
        int offset = smallArrowHeight / 8;
        if (!arrowBobOn) {
            offset = 0;
        }
        // The down arrow shows while the selection is not on the last row. The image is shifted up
        // one frame so that its lower frame falls in the clip.
        if (listIsScrollable && selectedRow < rows.length - 1) {
            g.setClip(
                    88 - (smallArrowWidth / 2),
                    208 - 9 * smallArrowHeight / 8 - offset,
                    smallArrowWidth,
                    smallArrowHeight
                    );
            g.drawImage(smallArrow, 88 - (smallArrowWidth / 2),
                        208 - 9 * smallArrowHeight / 8 - offset -
                        smallArrowHeight,
                        0);
        }
        // The up arrow sits above rowTop and uses the sheet's upper frame; it moves the opposite
        // way from the down arrow.
        if (listIsScrollable && selectedRow > 0) {
            g.setClip(88 - (smallArrowWidth / 2),
                      rowTop - 9 * smallArrowHeight / 8 -
                      (fontHeight / 2) + offset, smallArrowWidth,
                      smallArrowHeight);
            g.drawImage(smallArrow, 88 - (smallArrowWidth / 2), rowTop -
                        9 * smallArrowHeight / 8 -
                        (fontHeight / 2) + offset, 0);
        }
        g.setClip(0, 0, 176, 208);

        // The title box extends pad beyond the text on each side and 2 pad beyond sideMargin
        // horizontally.
        drawBox(
                g,
                sideMargin - 2 * pad,
                titleY - pad,
                176 - 2 * sideMargin + 4 * pad,
                titleHeight + 2 * pad,
                11150353,
                16474624,
                13581568,
                14432768,
                12527104,
                5637638,
                boxCorners
                );

        // Print the intro text.
        g.setColor(16579836);
        int tempY = titleY;
        for (int i = 0; i < textLines.length; i++) {
            GameCanvas.instance.drawText(g, fontId, (byte) 1,
                                         textLines[i], lineX[i],
                                         tempY, 16, 0, 0, 176, 208);
            tempY += fontHeight + lineGap;
        }

        int ry = rowTop;
        for (int rowNo = firstRow; rowNo < rowHeights.length; rowNo++) {
            // Rows are drawn from firstRow down, and drawing stops at the first row that would
            // cross rowsBottom; moveDown keeps the selected row inside that limit.
            if (ry + rowHeights[rowNo] > rowsBottom) {
                return; // No point in continuing if we're already off-screen.
            }
            // Centres a row's lines vertically. For example, a 40 pixel row with 2 lines of font
            // 16 and gap 4 has a 36 pixel block, so text starts 2 pixels below the row top.
            listTextY = ry + (rowHeights[rowNo] / 2) -
                        (((rows[rowNo].length *
                           (fontHeight + lineGap)) - lineGap) / 2);

            g.setClip(0, 0, 176, 208);
            int fmt;
            // The selected row gets a box in its own colours and uses text format 1; other rows
            // are plain black text in format 0.
            if (rowNo == selectedRow) {
                drawBox(
                        g,
                        sideMargin - 2 * pad,
                        ry - pad,
                        176 - 2 * sideMargin + 4 * pad,
                        rowHeights[rowNo] + 2 * pad,
                        7997960,
                        11408136,
                        11947842,
                        10957850,
                        12527104,
                        7081229,
                        selectionCorners
                        );
                g.setColor(16579836);
                fmt = 1;
            } else {
                g.setColor(0);
                fmt = 0;
            }
            for (int i = 0; i < rows[rowNo].length; i++) {
                GameCanvas.instance.drawText(g, fontId, (byte) fmt, rows[rowNo][i],
                                             rowX[rowNo], listTextY, 0, 0, rowTop,
                                             176, rowsBottom - rowTop);
                listTextY += fontHeight + lineGap;
            }

            // Icons are centred in the icon column, clipped to their row.
            if (rowIcons != null && rowIcons[rowNo] != null) {
                g.setClip(rowIconLeft, ry, rowIconWidth, rowHeights[rowNo]);
                g.drawImage(rowIcons[rowNo], rowIconLeft +
                            (rowIconWidth / 2),
                            ry + (rowHeights[rowNo] / 2),
                            Graphics.HCENTER | Graphics.VCENTER);
            }

            // Advances by the row height plus rowGap, matching the arithmetic in moveDown.
            ry += rowHeights[rowNo] + rowGap;
        }
    }

    /**
     * Draws a bar barLength wide, built from barWidth tiles. The frames of the image are left end,
     * middle and right end (0 to 2), then the filled left end, filled middle, partly filled end
     * and filled end (3 to 6).
     */
    private void drawProgressBar(Graphics g,
                             int x,
                             int y,
                             int barLength,
                             boolean showFill,
                             int progTotal,
                             int partProgress) {
        // Empty left end: the sheet is drawn unshifted, so tile 0 shows.
        g.setClip(x, y, barWidth, barHeight);
        g.drawImage(progressBar, x, y, 0);
        // Middle tiles are drawn with the sheet shifted left one tile, so tile 1 shows in each
        // clip.
        for (int i = x + barWidth;
             i < x + barLength - (2 * barWidth); i += barWidth) {
            g.setClip(i, y, barWidth, barHeight);
            g.drawImage(progressBar, i - barWidth, y, 0);
        }
        // The last two tiles show tile 1 and then tile 2. For example, barLength 128 with 8 pixel
        // tiles puts tile 1 at x+112 and the right end at x+120.
        int right = x + barLength - 2 * barWidth;
        g.setClip(right, y, barWidth, barHeight);
        g.drawImage(progressBar, right - barWidth, y, 0);
        right += barWidth;
        g.setClip(right, y, barWidth, barHeight);
        g.drawImage(progressBar, right - (2 * barWidth), y, 0);

        // The fill width is proportional to progress. For example, 5 of 13 on a 128 pixel bar
        // gives 49. A fill within one tile of the end snaps to full, and a fill under two tiles
        // draws nothing.
        if (showFill && progTotal > 0 && partProgress > 0) {
            int fillWidth = barLength * partProgress / progTotal;

            if (barLength - fillWidth < barWidth) {
                fillWidth = barLength;
            } else if (fillWidth < 2 * barWidth) {
                return;
            }

            // Filled left end (tile 3), then filled middles (tile 4) up to one tile before the
            // fill's end. With fillWidth 49 and 8 pixel tiles, middles go at x+8 to x+40.
            g.setClip(x, y, barWidth, barHeight);
            g.drawImage(progressBar, x - (3 * barWidth), y, 0);
            for (int i = x + barWidth;
                 i < x + fillWidth - barWidth; i += barWidth) {
                g.setClip(i, y, barWidth, barHeight);
                g.drawImage(progressBar, i - (4 * barWidth), y, 0);
            }
            // The last filled tile is the full end (tile 6) when the bar is full, otherwise the
            // partly filled end (tile 5).
            right = x + fillWidth - barWidth;
            g.setClip(right, y, barWidth, barHeight);
            if (barLength == fillWidth) {
                g.drawImage(progressBar, right - (6 * barWidth), y, 0);
                return;
            }
            g.drawImage(progressBar, right - (5 * barWidth), y, 0);
        }
    }

    // Main render.
    public final void paint(Graphics g) {
        // State 10 shows the TextBox instead of the canvas, so nothing is painted.
        if (smsEnabled && state == 10) {
            return;
        }

        g.setColor(16777215);

        // The landscape warning clears the whole canvas, which may be larger than 176 by 208;
        // other states clear only the fixed area.
        if (state == 6) {
            g.setClip(0, 0, GameCanvas.instance.width, GameCanvas.instance.height);
            g.fillRect(0, 0, GameCanvas.instance.width, GameCanvas.instance.height);
        } else {
            g.setClip(0, 0, 176, 208);
            g.fillRect(0, 0, 176, 208);
        }

        // Released screen: only the background is drawn.
        if (state == 15) {
            return;
        }
        if (state == 1 || state == 2) {
            drawList(g);
        } else if (state == 3) {
            int half = smallFontHeight / 2;

            // Empty frame where the logo goes.
            if (logo == null) {
                // The empty thumbnail frame is drawn when no logo image is ready, under either the
                // download bar or the placeholder.
                g.setClip(0, 0, 176, 208);
                g.setColor(16777215);
                g.fillRect(frameX + 2, frameY + 2, thumbWidth - 4, thumbHeight - 4);
                g.setColor(15592941);
                g.drawRect(frameX + 1, frameY + 1, thumbWidth - 1, thumbHeight - 1);
                g.setColor(14540253);
                g.drawLine(frameX, frameY, frameX, frameY + thumbHeight);
                g.drawLine(frameX, frameY, frameX + thumbWidth, frameY);
            }

            // Precedence: a loaded logo, then a download progress bar (filled only while focus is
            // held), then the placeholder image.
            if (logo != null) {
                g.drawImage(logo, logoX, logoY, 0);
            } else if (logoDownloading) {
                int progressWidth = 4 * thumbWidth / 5;
                drawProgressBar(g, 88 - progressWidth / 2, frameY + thumbHeight / 2 - barHeight,
                                progressWidth, focus, worker.total, worker.loaded);
            } else {
                g.drawImage(placeholderLogo, logoX, logoY, 0);
            }
            g.setClip(0, 0, 176, 208);

            // Flashing hint over the logo.
            if (showHint && hintBlinkOn) {
                // The hint's background box extends a quarter of the small font height beyond the
                // text on each side.
                g.setColor(16711680);
                g.fillRect(88 - (hintWidth / 2) - (half / 2), hintY -
                           (half / 2), hintWidth + half, hintHeight + half);

                int hintLineY = hintY;
                g.setColor(16579836);
                for (int j = 0; j < hintLines.length; j++) {
                    GameCanvas.instance.drawText(g, smallFontId, (byte) 1,
                                                 hintLines[j], hintX[j],
                                                 hintLineY, 0, 0, hintY,
                                                 176, hintHeight);
                    hintLineY += smallFontHeight + lineGap;
                }
            }

            // The SMS prompt box sits between the thumbnail and the description, at the promptY
            // computed in changeState(3).
            if (smsEnabled) {
                g.setClip(0, 0, 176, 208);
                drawBox(g, 88 - (promptWidth / 2) - smallFontHeight / 2,
                           promptY - smallFontHeight / 2,
                           promptWidth + smallFontHeight,
                           promptHeight + smallFontHeight,
                           11150353,
                           16474624,
                           13581568,
                           14432768,
                           12527104,
                           5637638,
                           boxCorners
                           );
                g.setColor(16579836);
                int promptLineY = promptY;
                for (int j = 0; j < promptLines.length; j++) {
                    GameCanvas.instance.drawText(g, smallFontId, (byte) 1,
                                                 promptLines[j], promptX[j],
                                                 promptLineY, 0, 0, 0, 176, 208);
                    promptLineY += smallFontHeight + lineGap;
                }
            }

            // Rounded frame around the description.
            g.setClip(contentLeft - half, contentTop - half, frameCornerSize, frameCornerSize);
            // Each corner of the description frame is drawn through a clip, the same way drawBox
            // does it.
            g.drawImage(frameCorners, contentLeft - half,
                        contentTop - half, 0);

            g.setClip(contentLeft - half, contentBottom + half - frameCornerSize,
                      frameCornerSize, frameCornerSize);
            g.drawImage(frameCorners, contentLeft - half,
                        contentBottom + half - (2 * frameCornerSize), 0);

            g.setClip(contentLeft - half + frameWidth - frameCornerSize,
                      contentTop - half, frameCornerSize, frameCornerSize);
            g.drawImage(frameCorners,
                        contentLeft - half + frameWidth - (2 * frameCornerSize),
                        contentTop - half, 0);

            g.setClip(contentLeft - half + frameWidth - frameCornerSize,
                      contentBottom + half - frameCornerSize, frameCornerSize, frameCornerSize);
            g.drawImage(frameCorners,
                        contentLeft - half + frameWidth - (2 * frameCornerSize),
                        contentBottom + half - (2 * frameCornerSize), 0);

            g.setClip(0, 0, 176, 208);
            g.setColor(15000804);
            // Two overlapping rectangles fill the frame body between the corner sprites: one full
            // height but narrowed by the corners, and one full width but shortened by them.
            g.fillRect(contentLeft - half + frameCornerSize, contentTop - half,
                       frameWidth - (2 * frameCornerSize),
                       contentBottom - contentTop + (2 * half));
            g.fillRect(contentLeft - half, contentTop - half + frameCornerSize,
                       frameWidth,
                       contentBottom - contentTop + (2 * half) - (2 * frameCornerSize));

            g.setColor(0);
            // Draws the window of visibleLines lines starting at firstLine.
            int lineY = firstLineY;
            int lastVisible = firstLine + visibleLines - 1;
            for (int idx = firstLine;
                 idx < textLines.length && idx <= lastVisible; idx++) {
                // Only the first lines, those of the game's name, have a lineX entry and are
                // centred; the rest start at contentLeft.
                if (idx < lineX.length) {
                    GameCanvas.instance.drawText(g, smallFontId, (byte) 0,
                                                 textLines[idx], lineX[idx],
                                                 lineY, 16, contentLeft, contentTop,
                                                 textWidth,
                                                 contentBottom - contentTop);
                } else {
                    GameCanvas.instance.drawText(g, smallFontId, (byte) 0,
                                                 textLines[idx],
                                                 contentLeft, lineY, 0, 0, 0, 176, 208);
                }
                lineY += smallFontHeight + lineGap;
            }
            g.setClip(0, 0, 176, 208);

            g.setColor(0);
            // Draw the scroll indicator arrows (flashing).
            int phase = arrowSize / 3;
            // The scroll triangles bob by a third of arrowSize while arrowBobOn is set.
            if (!arrowBobOn) {
                phase = 0;
            }
            if (canScrollDown) {
                int h = contentBottom - arrowSize - phase;
                // In a very short text area (three arrow sizes or less) the down arrow moves lower
                // so it does not crowd the up arrow.
                if (contentBottom - contentTop <= 3 * arrowSize) {
                    h += arrowSize / 2;
                }
                for (int i = 0; i <= arrowSize; i++) {
                    g.drawLine(arrowX - i, h - i - phase, arrowX + i, h - i - phase);
                }
                g.drawLine(arrowX, h - phase,
                           arrowX - (arrowSize / 2) - 1, h - arrowSize - phase);
                g.drawLine(arrowX, h - phase,
                           arrowX + (arrowSize / 2) + 1, h - arrowSize - phase);
            }
            if (canScrollUp) {
                // Each triangle is built from horizontal lines widening by one pixel per step,
                // with two slanted lines added for the edge.
                int h = contentTop + (arrowSize / 2) + phase;
                for (int i = 0; i <= arrowSize; i++) {
                    g.drawLine(arrowX - i, h + i + phase, arrowX + i, h + i + phase);
                }
                g.drawLine(arrowX, h + phase,
                           arrowX - (arrowSize / 2) - 1, h + arrowSize + phase);
                g.drawLine(arrowX, h + phase,
                           arrowX + (arrowSize / 2) + 1, h + arrowSize + phase);
            }
        } else if (state != 4 && state != 5 && state != 6 && state != 9 && state != 14
                   && (!smsEnabled || state != 12) && (!smsEnabled || state != 13)
                   && (!smsEnabled || state != 11)) {
            // State 0 shows the loading bar centred on the full height; states 7 and 8 show the
            // worker's bar centred above the soft keys.
            if (state != 7 && state != 8) {
                if (state == 0) {
                    drawProgressBar(g, 24, 104 - barHeight / 2, 128, true,
                                    loadTotal, loadProgress);
                } else if (smsEnabled && state == 11) {
                    g.setColor(0);
                    GameCanvas.instance.drawText(g, fontId, (byte) 0, sendingText,
                                                 88 + 3 * dotWidth - dotOffset,
                                                 screenBottom / 2 - fontHeight / 2, 17,
                                                 88 - sendingTextWidth / 2,
                                                 screenBottom / 2 - fontHeight / 2,
                                                 sendingTextWidth, fontHeight);
                }
            } else {
                // The worker's total and loaded counts drive the fill.
                drawProgressBar(g, 24, screenBottom / 2 - barHeight / 2, 128,
                                true, worker.total, worker.loaded);
            }
        } else {
            // Message screens.
            g.setClip(0, 0, GameCanvas.instance.width, GameCanvas.instance.height);
            g.setColor(0);
            // Message screens draw their wrapped lines in the main font, each centred through
            // lineX.
            int lineY = firstLineY;
            for (int idx = firstLine;
                 idx < textLines.length && idx < firstLine + visibleLines;
                 idx++) {
                // In state 11 the last line carries the moving dots, shifted by dotOffset each
                // step.
                if (state == 11 && idx == textLines.length - 1) {
                    GameCanvas.instance.drawText(g, fontId, (byte) 0,
                                                 textLines[idx],
                                                 lineX[idx] + (2 * dotWidth) - dotOffset
                                                 + GameCanvas.textOffsetX, lineY,
                                                 16, 0, contentTop, 176,
                                                 contentBottom - contentTop);
                } else {
                    GameCanvas.instance.drawText(g, fontId, (byte) 0,
                                                 textLines[idx],
                                                 lineX[idx] + GameCanvas.textOffsetX,
                                                 lineY + GameCanvas.textOffsetY,
                                                 16, 0, contentTop, 176,
                                                 contentBottom - contentTop);
                }
                lineY += fontHeight + lineGap;
            }
            g.setClip(0, 0, GameCanvas.instance.width, GameCanvas.instance.height);

            // Draw the scroll indicator arrows (flashing).
            int phase = smallArrowHeight / 8;
            if (!arrowBobOn) {
                phase = 0;
            }
            if (canScrollUp) {
                // The up arrow uses the upper frame and the down arrow the lower one, as in the
                // list screens.
                g.setClip(88 - (smallArrowWidth / 2),
                          contentTop - 5 * smallArrowHeight / 4 - fontHeight / 2 + phase,
                          smallArrowWidth, smallArrowHeight);
                g.drawImage(smallArrow, 88 - (smallArrowWidth / 2),
                            contentTop - 5 * smallArrowHeight / 4 - fontHeight / 2 + phase, 0);
            }
            if (canScrollDown) {
                g.setClip(88 - (smallArrowWidth / 2),
                          208 - 5 * smallArrowHeight / 4 - phase,
                          smallArrowWidth, smallArrowHeight);
                g.drawImage(smallArrow, 88 - (smallArrowWidth / 2),
                            208 - 5 * smallArrowHeight / 4 - phase - smallArrowHeight, 0);
            }
        }

        // Soft key buttons.
        if (state != 6) {
            g.setClip(0, 0, 176, 208);
            // The left soft key is hidden during loading, downloads, sending and the result
            // messages; the right soft key shows everywhere except loading and the landscape
            // warning.
            if (state != 7 && state != 8 && state != 5 && state != 11 &&
                state != 12 && state != 14 && state != 0) {
                g.drawImage(btnL, leftSoftX, 208,
                            Graphics.BOTTOM | Graphics.LEFT);
            }
            if (state != 0) {
                g.drawImage(btnR, rightSoftX, 208,
                            Graphics.BOTTOM | Graphics.LEFT);
            }
        }

        // Left/right navigation arrows.
        if (state == 2 && menuList.length > 1
            || state == 3 && item == 0 && menuList.length > 1
            || state == 3 && item > 0 && menuList[group].length > 2) {
            // Navigation arrows appear when the left and right keys have somewhere to go: several
            // groups on the list or on a direct-display game, or several games within a group.
            // They bob inward by an eighth of a frame width.
            int leftX = arrowHalfWidth / 8;
            int rightX = 176 - 9 * arrowHalfWidth / 8;
            int offset = arrowHalfWidth / 8;
            if (!arrowBobOn) {
                offset = 0;
            }
            // The left frame is drawn unshifted; the right one is drawn one frame to the left so
            // its second frame lands in the clip.
            g.setClip(leftX + offset, navArrowY, arrowHalfWidth, arrowFullHeight);
            g.drawImage(arrow, leftX + offset, navArrowY, 0);
            g.setClip(rightX - offset, navArrowY, arrowHalfWidth, arrowFullHeight);
            g.drawImage(arrow, rightX - offset - arrowHalfWidth, navArrowY, 0);
        }
    }

    /**
     * Every code goes to handleKey, select (1) and back (2) included: GameCanvas delivers keys
     * only through keyPressed and keyRepeated.
     */
    public final void keyPressed(int keyCode) {
        handleKey(keyCode);
    }

    /**
     * Moves the selection down one row. When the new row would end past rowsBottom, the list
     * scrolls up by whole rows until at least that row's height is freed.
     */
    private void moveDown() {
        if (selectedRow == rowHeights.length - 1) {
            return;
        }
        selectedRow++;
        // Work out the top of the selection.
        int tempY = rowTop;
        // Finds the top of the newly selected row by adding the heights and gaps of rows from
        // firstRow. For example, rowTop 60, rows of 30 and gap 12 put row 3 at 186.
        for (int i = firstRow; i < selectedRow; i++) {
            tempY += rowHeights[i] + rowGap;
        }
        if (tempY + rowHeights[selectedRow] > rowsBottom &&
            firstRow >= 0) {
            int freedHeight = 0;
            // Whole rows are dropped from the top until their heights, without gaps, add up to at
            // least the selected row's height. With rowsBottom 200, the row ending at 216 drops
            // one 30 pixel row.
            while (freedHeight < rowHeights[selectedRow]) {
                freedHeight += rowHeights[firstRow];
                firstRow++;
            }
        }
        canScrollUp = listIsScrollable && selectedRow > 0;
        canScrollDown = listIsScrollable &&
                        selectedRow < rowHeights.length - 1;
    }

    /**
     * Moves to the next group, wrapping from the last to the first, and opens its list, or its
     * game screen for a direct-display group. With only one group it just records the direction
     * while on the list or game screen.
     */
    private void nextGroup() {
        forward = true;
        backward = false;

        // The direction is recorded even when nothing moves, so a later changeState(3) still knows
        // which way to skip.
        if (menuList.length == 1 && (state == 2 || state == 3)) {
            return;
        }

        selectedRow = 0;
        if (group < menuList.length - 1) {
            group++;
        } else {
            group = 0;
        }
        // Single-game groups go straight to the game screen.
        boolean bypass = "1".equals(
                ((Object[]) gameTable.get(menuList[group][0]))[
                        6]);
        // Direct-display groups use item 0, so the game screen reads the group record itself.
        if (bypass) {
            item = 0;
            changeState((byte) 3);
            return;
        }
        item = 1;
        changeState((byte) 2);
    }

    /**
     * Mirror of nextGroup: wraps from the first group to the last.
     */
    private void previousGroup() {
        backward = true;
        forward = false;

        if (menuList.length == 1 && (state == 2 || state == 3)) {
            return;
        }

        selectedRow = 0;
        if (group > 0) {
            group--;
        } else {
            group = menuList.length - 1;
        }
        boolean bypass = "1".equals(
                ((Object[]) gameTable.get(menuList[group][0]))[
                        6]);
        if (bypass) {
            item = 0;
            changeState((byte) 3);
            return;
        }
        item = 1;
        changeState((byte) 2);
    }

    /**
     * Reapplies the current locale: reloads both fonts, then copies the locale's name and text
     * (slots 1 and 2) into existing records. For groups it also resolves slot 3 from the property
     * that the locale entry names. Entries without a record in gameTable are ignored.
     */
    private void reloadGroups() {
        // Update all the locale-based resources.
        GameCanvas.instance.loadLocaleFont(new int[]{ 13, 5 }, 7,
                                     smallFontId);
        GameCanvas.instance.loadLocaleFont(new int[]{ 23, 16 }, 11,
                                     fontId);

        // update the text elements
        Object[] entries = (Object[]) GameCanvas.readResource(1,
                "/gs_moregames.bin",
                GameCanvas.locale);
        // Game records get only slots 1 and 2; their slot 3 keeps the value translated during
        // loading.
        for (int i = 0; i < entries.length; i++) {
            Object[] entry = (Object[]) entries[i];
            Object[] record = (Object[])
                              gameTable.get(entry[0]);
            if (record != null) {
                record[1] = entry[1];
                record[2] = entry[2];
            }
        }

        // update groups
        entries = (Object[]) GameCanvas.readResource(2,
                "/gs_moregames.bin",
                GameCanvas.locale);
        for (int i = 0; i < entries.length; i++) {
            Object[] entry = (Object[]) entries[i];
            Object[] record = (Object[])
                              gameTable.get(entry[0]);
            if (record != null) {
                String targetProperty = (String) entry[3];
                String description = (String) entry[2];
                // A group gets a target only when both the property name and the description are
                // non-empty. An empty property value is stored as null, so the group gets no
                // target row.
                if (targetProperty != null && targetProperty.length() > 0 && description != null &&
                    description.length() > 0) {
                    entry[3] = GameCanvas.instance.host.getProperty(
                            targetProperty);
                    if ("".equals(entry[3])) {
                        entry[3] = null;
                    }
                } else {
                    entry[3] = null;
                }

                record[1] = entry[1];
                record[2] = entry[2];
                record[3] = entry[3];
            }
        }
    }

    /**
     * Merges catalogue data from the worker. New or changed records replace non-built-in ones, and
     * menuList is rebuilt in groupOrder. The current group is selected again when it still exists;
     * if not, returnState is pointed at the first group.
     */
    public final void mergeGames(Object[] newGames, Object[] groups,
            String groupOrder, Object[] groupMembers) {
        // The code is kept because rebuilding menuList may move or remove the current group's
        // index.
        String currentGroupCode = null;
        if (group >= 0) {
            try {
                currentGroupCode = menuList[group][0];
            } catch (Exception ex) {
            }
        }

        if (newGames != null) {
            for (int i = 0; i < newGames.length; i++) {
                Object[] newGame = (Object[]) newGames[i];
                Object[] oldRecord = (Object[])
                                  gameTable.get(newGame[0]);

                // Built-in games are never replaced.
                if (!"1".equals(newGame[7]) &&
                    (oldRecord == null || !"1".equals(oldRecord[7]))) {
                    // An empty name in new data keeps the old name, and an empty slot 5 keeps
                    // previously downloaded logo bytes.
                    if (oldRecord != null && ((String) newGame[3]).length() == 0) {
                        newGame[3] = oldRecord[3];
                    }
                    if (oldRecord != null && oldRecord[5] instanceof byte[] &&
                        "".equals(newGame[5])) {
                        newGame[5] = oldRecord[5];
                    }
                    if ("".equals(newGame[3])) {
                        newGame[3] = null;
                    }
                    gameTable.put(newGame[0], newGame);
                }
            }
        }
        if (groups != null) {
            for (int i = 0; i < groups.length; i++) {
                Object[] newGroup = (Object[]) groups[i];
                Object[] oldRecord = (Object[])
                                  gameTable.get(newGroup[0]);
                // Groups are replaced unless the existing record is built-in; an empty slot 3
                // keeps the old value.
                if (oldRecord == null || !"1".equals(oldRecord[7])) {
                    if (oldRecord != null &&
                        ((String) newGroup[3]).length() ==
                        0) {
                        newGroup[3] = oldRecord[3];
                    }
                    gameTable.put(newGroup[0], newGroup);
                }
            }
        }

        // groupOrder decides the new menu order; codes without a record are removed in place, and
        // the index advances only when a code is kept.
        Vector groupCodes = GameCanvas.splitString(groupOrder, ',');

        for (int ax = 0; ax < groupCodes.size(); ) {
            if (!gameTable.containsKey(groupCodes.
                                                elementAt(ax))) {
                groupCodes.removeElementAt(ax);
            } else {
                ax++;
            }
        }
        String[][] newMenu = new String[groupCodes.size()][];
        for (int gameNum = 0; gameNum < groupCodes.size(); gameNum++) {
            String bundleCode = (String) groupCodes.elementAt(gameNum);
            Object[] bundleInfo = (Object[]) gameTable.get(bundleCode);
            if ("1".equals(bundleInfo[6])) {
                newMenu[gameNum] = new String[1];
                newMenu[gameNum][0] = bundleCode;
                continue;
            }
            Vector memberCodes = new Vector();
            // Entries are "bundle,game,game,...".
            for (int refGameNum = 0; refGameNum < groupMembers.length;
                         refGameNum++) {
                String str = (String) groupMembers[refGameNum];
                // Every groupMembers entry must contain a comma. The text before it is the group
                // code and the rest are member codes.
                String prefix = str.substring(0,
                        str.indexOf(','));
                if (bundleCode.equals(prefix)) {
                    str = str.substring(str.indexOf(',') + 1,
                            str.length());
                    Vector members = GameCanvas.splitString(str, ',');
                    for (int i = 0; i < members.size(); i++) {
                        if (gameTable.containsKey(members.
                                elementAt(i)))
                            memberCodes.addElement(members.
                                              elementAt(i));
                    }
                }
            }
            // Keep built-in games of the old group.
            for (int refGameNum = 0; refGameNum < menuList.length;
                         refGameNum++) {
                // Built-in members of the group's previous row that the new data does not list are
                // appended after the listed members.
                if (bundleCode.equals(menuList[refGameNum][0])) {
                    for (int i = 1; i < menuList[refGameNum].length; i++) {
                        Object[] memberRecord;
                        if (!memberCodes.contains(menuList[refGameNum][i]) &&
                            (memberRecord = (Object[]) gameTable.get(
                                    menuList[refGameNum][i])) != null &&
                            "1".equals(memberRecord[7]))
                            memberCodes.addElement(
                                    menuList[refGameNum][i]);
                    }
                }
            }
            newMenu[gameNum] = new String[memberCodes.size() + 1];
            newMenu[gameNum][0] = bundleCode;
            for (int refGameNum = 0; refGameNum < memberCodes.size();
                         refGameNum++) {
                newMenu[gameNum][refGameNum + 1] =
                    (String) memberCodes.elementAt(
                    refGameNum);
            }
        }
        menuList = newMenu;
        // If the previous group still exists, its new index is used and the list (state 2) becomes
        // the return state. If groupOrder dropped it, group 0 is used instead, with state 3 for a
        // direct-display group. With no previous group, returnState is untouched.
        if (currentGroupCode != null) {
            for (int refGameNum = 0; refGameNum < newMenu.length; refGameNum++) {
                if (currentGroupCode.equals(newMenu[refGameNum][0])) {
                    group = refGameNum;
                    returnState = 2;
                    return;
                }
            }
            group = 0;
            Object[] firstGroup = (Object[]) gameTable.get(
                    menuList[group][0]);

            if ("1".equals(firstGroup[6])) {
                returnState = 3;
                return;
            }
            returnState = 2;
        }
    }

    /**
     * Sets focus when the worker's record is the one on screen; Object[] equality is identity, so
     * it must be the same array. Only tasks 1 and 2 update it.
     */
    public final void updateFocus(byte task, Object[] data) {
        if (task == 1 || task == 2) {
            focus = data.equals(gameTable.get(menuList[group][item]));
        }
    }

    /**
     * Frees downloaded logos. Slot 5 values that are strings (resource paths or "" download
     * markers) and the record on screen are kept; everything else loses slot 5. It then runs the
     * collector and sleeps for 500 ms.
     */
    public final void clearCache() {
        // Drop downloaded logos except the one currently shown.
        Object shownRecord = gameTable.get(menuList[group][item]);
        Enumeration menuRecords = gameTable.elements();
        while (menuRecords.hasMoreElements()) {
            Object[] menuRecord = (Object[])
                                  menuRecords.nextElement();
            if (!menuRecord.equals(shownRecord) && !(menuRecord[5] instanceof String)) {
                menuRecord[5] = null;
            }
        }
        System.gc();
        try {
            Thread.sleep(500L);
        } catch (Exception ex) {
        }
    }

    /**
     * Switches to targetState and lays out everything paint needs. States 1, 2 and 3 compute their
     * own geometry, message states go through showMessage, and 7, 8, 10 and 11 start work. Any
     * exception is swallowed and leaves the fields partly updated.
     */
    public final void changeState(byte targetState) {
        try {
            canScrollDown = false;
            canScrollUp = false;
            if (targetState != 1 && targetState != 2) {
                if (targetState == 7) {
                    // The progress screen is painted synchronously before the worker request is
                    // queued.
                    state = targetState;
                    GameCanvas.instance.repaint();
                    GameCanvas.instance.serviceRepaints();
                    worker.request((byte) 0, null);
                } else if (targetState == 8) {
                    // The worker gets the record currently on screen, whose details it is to
                    // fetch.
                    Object[] rec = (Object[]) gameTable.get(menuList[group][item]);
                    state = targetState;
                    GameCanvas.instance.repaint();
                    GameCanvas.instance.serviceRepaints();
                    worker.request((byte) 1, rec);
                } else if (targetState == 3) {
                    // The game screen may redirect to another state or group while building. state
                    // is set to 3 only at the very end, and the common assignment below skips 3,
                    // so a redirect is not overwritten.
                    lineGap = 2;
                    logoDownloading = false;
                    focus = false;
                    logo = null;
                    System.gc();
                    logoY = 8;
                    frameY = 8;
                    // The thumbnail frame is centred on the 176 pixel wide screen (88 is the
                    // centre), 8 pixels from the top. For example, thumbWidth 64 gives frameX 56.
                    frameX = logoX = 88 - thumbWidth / 2;
                    Object[] rec = (Object[]) gameTable.get(menuList[group][item]);
                    // Built-in records are never marked for download; their missing parts become
                    // null instead.
                    boolean builtIn = "1".equals(rec[7]);
                    // The flashing hint appears only when the game has a target in slot 3. In
                    // static banner mode, a non-empty websiteUrl is also needed, because state 5
                    // builds its message from it.
                    if (rec[3] != null && (!bannerMode.toLowerCase().equals("static") ||
                                           websiteUrl != null && websiteUrl.length() != 0)) {
                        showHint = true;
                    } else {
                        showHint = false;
                    }
                    logo = null;
                    // Slot 5 may hold a resource path (an empty string means "download it"), raw
                    // image bytes, or an Image. Paths and bytes are decoded into logo, but the
                    // decoded image is not stored back.
                    if (rec[5] != null) {
                        if (rec[5] instanceof String) {
                            if (((String) rec[5]).length() > 0) {
                                try {
                                    logo = Image.createImage(new StringBuffer().append("/").append(rec[5]).toString());
                                } catch (Exception ex) {
                                    // A path that fails to load becomes "" (download later) when
                                    // the record can be downloaded; otherwise it becomes null and
                                    // the placeholder is used.
                                    if (!builtIn && downloadEnabled) {
                                        rec[5] = "";
                                    } else {
                                        rec[5] = null;
                                    }
                                }
                            } else if (builtIn || !downloadEnabled) {
                                // An empty path that can never be downloaded becomes null, so the
                                // placeholder shows instead of a download bar.
                                rec[5] = null;
                            }
                        } else if (rec[5] instanceof byte[]) {
                            byte[] bytes = (byte[]) rec[5];
                            try {
                                logo = Image.createImage(bytes, 0, bytes.length);
                            } catch (Exception ex) {
                                rec[5] = null;
                            }
                        }
                    }
                    // An empty description marks text still to be downloaded, unless the record is
                    // built-in or downloading is off, in which case it is treated as none.
                    if ("".equals(rec[2]) && (builtIn || !downloadEnabled)) {
                        rec[2] = null;
                    }
                    boolean show = false;
                    // With no text and no logo: a game with a target goes straight to the launch
                    // prompt when opened from a list, but is shown when reached by changing group.
                    // Without a target the game is skipped in the current direction, or the list
                    // comes back.
                    if (rec[2] == null && logo == null) {
                        if (rec[3] != null) {
                            if (!forward && !backward) {
                                changeState((byte) 4);
                            } else {
                                show = true;
                            }
                        } else if (forward) {
                            nextGroup();
                        } else if (backward) {
                            previousGroup();
                        } else {
                            changeState((byte) 2);
                        }
                    } else if (!builtIn && "".equals(rec[2])) {
                        // Missing text on a downloadable record starts the details download (state
                        // 8), with the notice in front the first time.
                        if (!noticeShown) {
                            nextState = 8;
                            changeState((byte) 9);
                        } else {
                            changeState((byte) 8);
                        }
                    } else {
                        show = true;
                    }
                    if (!show) {
                        return;
                    }
                    // Read on first use and kept until releaseResources.
                    if (placeholderLogo == null) {
                        placeholderLogo = (Image) GameCanvas.readResourceEntry(32, true);
                    }
                    if (logo == null) {
                        // null slot 5 means placeholder and "" means start a download. Any other
                        // value left after decoding is used as an already loaded Image.
                        if (rec[5] == null) {
                            logo = placeholderLogo;
                        } else if ("".equals(rec[5])) {
                            // Logo has to be downloaded.
                            worker.request((byte) 2, rec);
                            logoDownloading = true;
                        } else {
                            logo = (Image) rec[5];
                        }
                    }
                    // Centres the chosen image in the thumbnail frame. For example, frameY 8,
                    // thumbHeight 64 and a 40 pixel image give logoY 20.
                    if (logo != null) {
                        logoX = 88 - logo.getWidth() / 2;
                        logoY = frameY + thumbHeight / 2 - logo.getHeight() / 2;
                    } else {
                        logoX = 88 - placeholderLogo.getWidth() / 2;
                        logoY = frameY + thumbHeight / 2 - placeholderLogo.getHeight() / 2;
                    }
                    // The text column keeps 1.5 arrow widths clear on each side for the navigation
                    // arrows. For example, arrowHalfWidth 10 and smallFontHeight 8 give side 15,
                    // half 4, textWidth 138 and frameWidth 146.
                    int side = 3 * arrowHalfWidth / 2;
                    int half = smallFontHeight / 2;
                    textWidth = 176 - 2 * side - 2 * half;
                    frameWidth = textWidth + 2 * half;
                    // The hint is wrapped and measured once; the lines are reused on later visits.
                    if (showHint && hintLines == null) {
                        String hint = (String) GameCanvas.readResourceEntry(19, false);
                        hintLines = GameCanvas.instance.wrapText(hint, textWidth, smallFontId);
                        hintX = new int[hintLines.length];
                        int widest = 0;
                        for (int i = 0; i < hintLines.length; i++) {
                            int width = GameCanvas.instance.stringWidth(hintLines[i], smallFontId);
                            hintX[i] = 88 - width / 2;
                            widest = widest > width ? widest : width;
                        }
                        hintWidth = widest;
                    }
                    if (showHint) {
                        hintHeight = hintLines.length * (smallFontHeight + lineGap) - lineGap;
                    } else {
                        hintHeight = 0;
                    }
                    if (smsEnabled) {
                        // The prompt wraps to the screen width less one small font height on each
                        // side. Its box is never narrower than the text column.
                        if (promptLines == null) {
                            String prompt = (String) GameCanvas.readResourceEntry(9, false);
                            promptLines = GameCanvas.instance.wrapText(prompt, 176 - 2 * smallFontHeight, smallFontId);
                            promptX = new int[promptLines.length];
                            int widest = 0;
                            for (int i = 0; i < promptLines.length; i++) {
                                int width = GameCanvas.instance.stringWidth(promptLines[i], smallFontId);
                                promptX[i] = 88 - width / 2;
                                widest = widest > width ? widest : width;
                            }
                            promptWidth = widest < textWidth ? textWidth : widest;
                        }
                        promptHeight = promptLines.length * (smallFontHeight + lineGap) - lineGap;
                    }
                    // The hint sits near the bottom of the thumbnail frame, and never above its
                    // top. For example, frameY 8, thumbHeight 64 and hintHeight 20 give hintY 42.
                    hintY = frameY + thumbHeight - 3 * hintHeight / 2;
                    if (hintY < frameY) {
                        hintY = frameY;
                    }
                    // The description starts 1.5 small font heights below the thumbnail. With SMS
                    // the prompt box takes the space just below the thumbnail, and the description
                    // moves below it.
                    contentTop = frameY + thumbHeight + 3 * half;
                    navArrowY = screenBottom - arrowFullHeight;
                    if (smsEnabled) {
                        promptY = frameY + thumbHeight + 2 * half;
                        contentTop += promptHeight + 2 * half;
                        // If the prompt box reaches the navigation arrows' height and leaves less
                        // than 2.5 arrow widths free across the screen, the arrows move above the
                        // prompt.
                        if (navArrowY <= promptY + promptHeight + smallFontHeight / 2 &&
                            176 - (promptWidth + smallFontHeight) < 5 * arrowHalfWidth / 2) {
                            navArrowY = promptY - arrowFullHeight - smallFontHeight / 2;
                        }
                    }
                    // The bottom margin is half a small font height, but at least 8 pixels.
                    if (8 < half) {
                        contentBottom = 208 - half;
                    } else {
                        contentBottom = 200;
                    }
                    String text = (String) rec[1];
                    // The description follows the name on a new line, so the centred name lines
                    // come first in textLines.
                    if (rec[2] != null) {
                        text = new StringBuffer().append(text).append("\n").append(rec[2]).toString();
                    }
                    contentLeft = side + half;
                    // visibleLines is computed from this first wrap, before any narrowing for
                    // scroll arrows.
                    textLines = GameCanvas.instance.wrapText(text, textWidth, smallFontId);
                    // Number of lines that fit. The extra lineGap covers the gap missing after the
                    // last line. For example, a height of 100, font 10 and gap 2 gives 102 / 12 =
                    // 8 lines.
                    visibleLines = (contentBottom - contentTop + lineGap) / (smallFontHeight + lineGap);
                    canScrollUp = false;
                    if (visibleLines < textLines.length) {
                        // Make room for the scroll arrows.
                        canScrollDown = true;
                        // Scrolling text is rewrapped narrower to leave a column for the triangles
                        // at arrowX.
                        textWidth -= 2 * arrowSize + 1;
                        textLines = GameCanvas.instance.wrapText(text, textWidth, smallFontId);
                        arrowX = contentLeft + textWidth + arrowSize + 1;
                    } else {
                        canScrollDown = false;
                    }
                    // Only the title lines are centred.
                    String[] titleLines = GameCanvas.instance.wrapText((String) rec[1], textWidth, smallFontId);
                    // The name is wrapped alone at the final width to count and centre its lines;
                    // paint centres just that many leading lines.
                    lineX = new int[titleLines.length];
                    for (int i = 0; i < titleLines.length; i++) {
                        lineX[i] = contentLeft + textWidth / 2
                                   - GameCanvas.instance.stringWidth(titleLines[i], smallFontId) / 2;
                    }
                    // Centres the visible block vertically. For example, a 100 pixel area with 8
                    // lines of 10 and gap 2 leaves 100 - 80 - 14 = 6, so the block starts 3 pixels
                    // down.
                    firstLineY = contentTop + (contentBottom - contentTop - smallFontHeight * visibleLines
                                          - lineGap * (visibleLines - 1)) / 2;
                    firstLine = 0;
                    canScrollUp = false;
                    hintBlinkTicks = 0;
                    hintBlinkOn = true;
                    // Set last, once the layout is complete; the early returns above leave state
                    // unchanged.
                    state = 3;
                } else if (targetState == 5) {
                    int indexOf;
                    if ((indexOf = websiteUrl.indexOf("http://")) != -1) {
                        websiteUrl = websiteUrl.substring(indexOf + 7, websiteUrl.length());
                    }
                    // The website message is resource 3, the address, then resource 15, wrapped
                    // for a width of 160.
                    showMessage(
                            new StringBuffer().append(GameCanvas.readResourceEntry(3, false))
                                    .append(websiteUrl)
                                    .append(GameCanvas.readResourceEntry(15, false))
                                    .toString(),
                            fontHeight / 3,
                            160
                            );
                } else if (targetState == 6) {
                    // The landscape warning wraps to the real canvas width, not the fixed 160.
                    showMessage(
                            (String) GameCanvas.readResourceEntry(21, false),
                            fontHeight / 3,
                            GameCanvas.instance.width - 16
                            );
                } else if (targetState == 4) {
                    showMessage(
                            (String) GameCanvas.readResourceEntry(4, false),
                            fontHeight / 3,
                            160
                            );
                } else if (targetState == 13) {
                    // The confirmation text is assembled from resources 8, 20 and 2 around the
                    // game's target in slot 3.
                    Object[] rec = (Object[]) gameTable.get(
                            menuList[group][item]);

                    String confirmStart = (String)
                                      GameCanvas.readResourceEntry(8,
                            false);
                    String confirmEnd = (String)
                                     GameCanvas.readResourceEntry(2,
                            false);
                    String smsPrefix = (String)
                                  GameCanvas.readResourceEntry(20,
                            false);
                    String url = (String) rec[3];

                    showMessage(
                            new StringBuffer().append(confirmStart)
                                    .append(smsPrefix)
                                    .append(url)
                                    .append(confirmEnd).toString(),
                            fontHeight / 3,
                            160
                            );
                } else if (targetState == 14) {
                    showMessage(
                            (String) GameCanvas.readResourceEntry(12, false),
                            fontHeight / 3,
                            160
                            );
                } else if (targetState == 9) {
                    showMessage(
                            (String)
                            GameCanvas.readResourceEntry(25, false),
                            fontHeight / 3,
                            160
                            );
                } else if (smsEnabled && targetState == 10) {
                    // Create the number entry box the first time through.
                    if (textBox == null) {
                        // Created once and reused. It holds up to 13 characters, and constraint 3
                        // is TextField.PHONENUMBER in MIDP. Its Ok and Back commands come back
                        // through onCommand.
                        textBox = new TextBox("Enter number", "", 13, 3);
                        textBox.addCommand(okCommand);
                        textBox.addCommand(backCommand);
                        textBox.setCommandListener(GameCanvas.instance);
                    }
                    GameCanvas.instance.setDisplay(textBox);
                } else if (smsEnabled && targetState == 11) {
                    // The sending text and its width are measured once; the dot animation offsets
                    // this width.
                    if (sendingText == null) {
                        sendingText = (String)
                               GameCanvas.readResourceEntry(18, false);
                        sendingTextWidth = GameCanvas.instance.stringWidth(sendingText,
                                fontId);
                    }
                    showMessage(sendingText, fontHeight / 3, 160);

                    Object[] rec = (Object[]) gameTable.get(
                            menuList[group][item]);
                    String url = (String) rec[3];
                    String messagePrefix = (String)
                                      GameCanvas.readResourceEntry(20,
                            false);
                    // The message body is resource 20, a space, then the game's target.
                    url = new StringBuffer().append(messagePrefix).append(" ")
                            .append(url)
                            .toString();

                    String num = textBox.getString();
                    String portSuffix = (String)
                                 GameCanvas.readResourceEntry(43,
                            true);
                    // A non-empty port suffix from resource entry 43 is appended to the number
                    // after a colon.
                    if (portSuffix != null && !"".equals(portSuffix)) {
                        num = new StringBuffer().append(num).append(":").append(
                                portSuffix).toString();
                    }

                    // smsResult is reset before sending. update treats a positive smsResult set during
                    // state 11 as the signal to move to the result screen 12.
                    smsResult = 0;
                    // Hands the current screen id, the number and the text to screen 2. If that
                    // fails to open, the previous state returns at once.
                    boolean sent = GameCanvas.instance.showScreen(2,
                            new Object[]
                            {
                            new Integer(GameCanvas.instance.currentScreenId),
                            num, url }, false);
                    if (!sent) {
                        changeState(returnState);
                    }
                } else if (smsEnabled && targetState == 12) {
                    String resultText = null;
                    // Result 1 selects resource 22 and 2 selects resource 24. Any other value
                    // skips the message and returns directly.
                    switch (smsResult) {
                    case 1:
                        resultText = (String) GameCanvas.readResourceEntry(22, false);
                        break;
                    case 2:
                        resultText = (String) GameCanvas.readResourceEntry(24, false);
                        break;
                    default:
                        break;
                    }
                    if (resultText != null) {
                        showMessage(resultText, fontHeight / 3, 160);
                    } else {
                        changeStateNow(returnState);
                    }
                }
            } else {
                // Locale list (1) or group list (2).
                navArrowY = screenBottom - arrowFullHeight;
                hintBlinkOn = true;
                hintBlinkTicks = 0;
                // Spacing scales with the main font. For example, fontHeight 16 gives titleY 16,
                // lineGap 4 and rowGap 12.
                titleY = 8 + fontHeight / 2;
                lineGap = fontHeight / 4;
                rowGap = 3 * fontHeight / 4;

                String intro;
                if (targetState == 1) {
                    // The locale list has a wider margin than the group list. Its intro text comes
                    // from resource 30; a group list shows the group's name instead.
                    sideMargin = 3 * arrowHalfWidth / 4 + rowGap;
                    intro = (String)
                            GameCanvas.readResourceEntry(30,
                            true);
                } else {
                    sideMargin = arrowHalfWidth;
                    Object[] rec = (Object[]) gameTable.get(
                            menuList[group][0]);
                    intro = (String) rec[1];
                }

                if (textLines != null) {
                    for (int i = 0; i < textLines.length; i++) {
                        textLines[i] = null;
                    }
                    textLines = null;
                }
                // The intro is wrapped to the width between the margins and each line centred on x
                // 88.
                textLines = GameCanvas.instance.wrapText(intro,
                        176 - 2 * sideMargin,
                        fontId);
                lineX = new int[textLines.length];
                for (int i = 0; i < textLines.length; i++) {
                    lineX[i] = 88 - GameCanvas.instance.stringWidth(
                            textLines[i], fontId) / 2;
                }
                // Block height leaves out the gap after the last line. For example, 2 lines of 16
                // with gap 4 give 36.
                titleHeight = textLines.length * (fontHeight + lineGap) -
                        lineGap;

                if (rows != null) {
                    for (int k = 0; k < rows.length; k++) {
                        rows[k] = null;
                    }
                    rows = null;
                }
                rowX = null;
                rowHeights = null;
                rowIcons = null;
                int widestLabel = 0;

                int count;
                String[] labels;
                if (targetState == 1) {
                    // Show each locale by its own name where one is given.
                    Object[] langNames = (Object[]) GameCanvas.readResourceEntry(44,
                            true);
                    // langNames is searched for the trimmed code, and the entry that follows is
                    // the label. A code that is missing, or is the last entry, is shown as the
                    // code itself.
                    String[] langCodes = GameCanvas.vectorToArray(GameCanvas.splitString(
                            "en,fr,it,de,es,nl,pt ", ','));

                    labels = new String[count = langCodes.length];
                    for (int i = 0; i < count; i++) {
                        int nameIndex = -1;
                        for (int j = 0; j < langNames.length; j++) {
                            if (((String) langNames[j]).trim().equals(langCodes[i].trim())) {
                                nameIndex = j;
                                j = langNames.length;
                            }
                        }
                        if (nameIndex != -1 && nameIndex != langNames.length - 1) {
                            labels[i] = (String) langNames[nameIndex + 1];
                        } else {
                            labels[i] = langCodes[i];
                        }
                    }
                } else {
                    // Group rows are the member games (menuList entries 1 onward). After them
                    // comes an optional extra row from resource 6 when the group is listed in
                    // updatableGroups. Last comes an optional target row when the group has one. handleKey
                    // relies on this order.
                    count = menuList[group].length - 1;

                    // The extra and target rows depend on the group record, looked up by element 0
                    // of the group's row.
                    Object[] rec = (Object[]) gameTable.get(
                            menuList[group][0]);

                    if (GameCanvas.listContains(updatableGroups, (String) rec[0])) {
                        hasUpdateRow = true;
                        count++;
                    } else {
                        hasUpdateRow = false;
                    }

                    if (rec[3] != null) {
                        count++;
                        hasTargetRow = true;
                    } else {
                        hasTargetRow = false;
                    }

                    labels = new String[count];

                    // rowNum counts the rows filled so far, so the extra and target labels land
                    // right after the games.
                    int rowNum = 0;
                    for (int i = 0; i < menuList[group].length - 1; i++) {
                        labels[i] = (String) ((Object[]) gameTable.get(
                                menuList[group][i + 1]))[1];
                        rowNum++;
                    }

                    if (hasUpdateRow) {
                        labels[rowNum] = (String)
                                         GameCanvas.readResourceEntry(6,
                                false);
                        rowNum++;
                    }

                    if (hasTargetRow) {
                        labels[rowNum] = (String) rec[2];
                    }
                }
                // All row arrays have the same length, count.
                rowHeights = new int[count];
                rowX = new int[count];
                rows = new String[count][];
                rowIcons = new Image[count];
                rowIconHeight = 0;
                rowIconWidth = 0;
                boolean iconsLoaded = false;
                int rowTextWidth = 176 - 2 * sideMargin;
                // Only group lists have icons. Slot 4 holds a resource path until it is first
                // loaded into an Image.
                if (targetState == 2) {
                    int idx = 0;
                    for (int i = 0; i < menuList[group].length - 1; i++) {
                        Object[] menuItem = (Object[]) gameTable.get(
                                menuList[group][i + 1]);
                        // The icon is a resource path until loaded.
                        if (menuItem[4] instanceof String) {
                            // The Image is stored back into the record, so later visits reuse it.
                            // A failed load stores null, and the row has no icon.
                            try {
                                menuItem[4] = Image.createImage(new StringBuffer().append("/")
                                        .append(menuItem[4]).toString());
                            } catch (Exception ex) {
                                menuItem[4] = null;
                            }
                        }
                        if (menuItem[4] != null) {
                            rowIcons[i] = (Image) menuItem[4];
                            rowIconWidth = rowIcons[i].getWidth() >
                                           rowIconWidth ?
                                           rowIcons[i].getWidth() :
                                           rowIconWidth;
                            rowIconHeight = rowIcons[i].getHeight() >
                                            rowIconHeight ?
                                            rowIcons[i].getHeight() :
                                            rowIconHeight;
                            iconsLoaded = true;
                        } else {
                            rowIcons[i] = null;
                        }
                        idx++;
                    }
                    // The extra row never has an icon.
                    if (hasUpdateRow) {
                        rowIcons[idx] = null;
                        idx++;
                    }
                    // The target row uses the group record's own icon, loaded the same way as a
                    // game icon.
                    Object[] menuItem = (Object[]) gameTable.get(
                            menuList[group][0]);
                    if (hasTargetRow && menuItem[4] != null &&
                        menuItem[4] instanceof String) {
                        try {
                            menuItem[4] = Image.createImage(new StringBuffer().append("/")
                                    .append(menuItem[4]).toString());
                        } catch (Exception ex) {
                            menuItem[4] = null;
                        }
                    }
                    if (hasTargetRow && menuItem[4] != null) {
                        rowIcons[idx] = (Image) menuItem[4];
                        rowIconWidth = rowIcons[idx].getWidth() >
                                       rowIconWidth ?
                                       rowIcons[idx].getWidth() : rowIconWidth;
                        rowIconHeight = rowIcons[idx].getHeight() >
                                        rowIconHeight ?
                                        rowIcons[idx].getWidth() :
                                        rowIconHeight;
                        iconsLoaded = true;
                    }
                }
                // When any icon exists, the text column shrinks by the icon column plus a
                // fontHeight gap.
                if (iconsLoaded) {
                    rowTextWidth -= fontHeight + rowIconWidth;
                }

                int listHeight = 0;
                for (int i = 0; i < labels.length; i++) {
                    rows[i] = GameCanvas.instance.wrapText(labels[i],
                            rowTextWidth,
                            fontId);
                    int height = rows[i].length *
                                 (fontHeight + lineGap) - lineGap;
                    // Each row is at least as tall as the tallest icon.
                    rowHeights[i] = height > rowIconHeight ?
                                    height : rowIconHeight;
                    listHeight += rowHeights[i] + rowGap;

                    // Widest locale name, to centre the list.
                    if (targetState == 1) {
                        for (int j = 0; j < rows[i].length; j++) {
                            int width = GameCanvas.instance.stringWidth(rows[i][j], fontId);
                            widestLabel = width > widestLabel ? width : widestLabel;
                        }
                    }
                }
                // Removes the gap counted after the last row.
                listHeight -= rowGap;
                int rowTextX = rowIconLeft = sideMargin;
                if (iconsLoaded) {
                    rowTextX += rowIconWidth + fontHeight;
                }
                // Locale rows share one x that centres the widest name, which keeps them
                // left-aligned with each other. Group rows start after the icon column.
                for (int i = 0; i < rowX.length; i++) {
                    if (targetState == 1) {
                        rowX[i] = 88 - widestLabel / 2;
                    } else {
                        rowX[i] = rowTextX;
                    }
                }
                // Rows start one fontHeight below the title block.
                rowTop = titleY + titleHeight +
                         fontHeight;
                // With several groups the list stops above the navigation arrows; otherwise it
                // stops above the soft keys.
                if (targetState == 2 && menuList.length > 1) {
                    rowsBottom = navArrowY - fontHeight / 2;
                } else {
                    rowsBottom = screenBottom - fontHeight / 2;
                }

                canScrollUp = false;
                // The list scrolls when its height exceeds the space between rowTop and
                // rowsBottom.
                canScrollDown = listIsScrollable = listHeight > rowsBottom -
                                                   rowTop;
                if (listIsScrollable) {
                    // Leave room for the scroll arrows.
                    rowTop += 3 * smallArrowHeight / 2 - fontHeight / 2;
                    // With scrolling, rowTop moves down to make room for the up arrow, and
                    // rowsBottom stops above the down arrow or the navigation arrows, whichever is
                    // higher.
                    if (targetState == 2 && menuList.length > 1) {
                        rowsBottom = navArrowY < 208 - 3 * smallArrowHeight / 2
                                      ? navArrowY - fontHeight / 2
                                      : 208 - 3 * smallArrowHeight / 2 - fontHeight / 2;
                    } else {
                        rowsBottom = 208 - screenBottom > 3 * smallArrowHeight / 2
                                      ? screenBottom - fontHeight / 2
                                      : 208 - 3 * smallArrowHeight / 2 - fontHeight;
                    }
                } else {
                    // A list that fits is centred vertically. For example, 100 pixels of space and
                    // a 60 pixel list push rowTop down 20, and rowsBottom is set to end the list
                    // exactly.
                    rowTop += (rowsBottom - rowTop -
                               listHeight) / 2;
                    rowsBottom = rowTop +
                                  listHeight;
                }
                if (item > 1) {
                    // Move the selection back to the previously shown item.
                    int max = item - 1;
                    // Reselects the row of the previously shown game by replaying moveDown, which
                    // also sets firstRow. For example, item 4 replays three moves and lands on row
                    // 3.
                    selectedRow = 0;
                    firstRow = 0;
                    item = 1;
                    for (int i = 0; i < max; i++) {
                        moveDown();
                    }
                } else {
                    // item 0 means no game is current until a row is chosen.
                    selectedRow = 0;
                    firstRow = 0;
                    item = 0;
                }
            }
            // State 3 sets state itself after its layout; every other target is stored here.
            if (targetState != 3) {
                state = targetState;
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Lays out a message in the main font between y 8 and screenBottom. Lines are wrapped to w
     * minus 16 and centred on w / 2.
     */
    private void showMessage(String msg, int displayGap, int w) {
        contentTop = 8;
        contentBottom = screenBottom;
        lineGap = displayGap;

        if (textLines != null) {
            for (int i = 0; i < textLines.length; i++) {
                textLines[i] = null;
            }
            textLines = null;
        }
        // Earlier lines are cleared first because textLines is shared with the list and game
        // screens.
        textLines = GameCanvas.instance.wrapText(msg, w - 16,
                fontId);
        lineX = new int[textLines.length];
        textWidth = 0;
        // lineX gets an entry for every line, so paint centres all message lines.
        for (int i = 0; i < lineX.length; i++) {
            lineX[i] = w / 2 -
                       GameCanvas.instance.stringWidth(textLines[
                            i], fontId) / 2;
        }
        canScrollUp = false;
        // Lines that fit, counting one less gap than lines. For example, an area of 180 with font
        // 16 and gap 5 fits (180 + 5) / 21 = 8 lines.
        visibleLines = (contentBottom - contentTop + displayGap) /
                       (fontHeight + displayGap);
        if (visibleLines > textLines.length) {
            visibleLines = textLines.length;
        }
        // Scrolling is needed when the text has more lines than fit.
        canScrollDown = visibleLines < textLines.length;
        if (canScrollDown) {
            // Works out the available space taking into account the indicator arrows.
            contentTop += 3 * smallArrowHeight / 2;
            // With scrolling, the top gives room for the up arrow and the bottom stops above the
            // down arrow, and the count is redone for the smaller area. The text then starts at
            // the top instead of being centred.
            contentBottom = 208 - screenBottom > 3 * smallArrowHeight / 2
                            ? screenBottom
                            : 208 - 3 * smallArrowHeight / 2;
            visibleLines = (contentBottom - contentTop + displayGap) /
                           (fontHeight + displayGap);
            if (visibleLines > textLines.length) {
                visibleLines = textLines.length;
            }
            firstLineY = contentTop;
        } else {
            // Text that fits is centred vertically, using the same arithmetic as the game screen.
            firstLineY = contentTop + (contentBottom - contentTop -
                                  fontHeight * visibleLines -
                                  displayGap * (visibleLines - 1)) / 2;
        }
        // Every message starts at its first line.
        firstLine = 0;
        canScrollUp = false;
    }

    /**
     * Maps the number box's Ok and Back commands to select and back, which state 10 handles.
     * Nothing happens when SMS is disabled.
     */
    public final void onCommand(Command c) {
        if (!smsEnabled) {
            return;
        }
        if (c == okCommand) {
            handleKey(1);
            return;
        }
        if (c == backCommand) {
            handleKey(2);
        }
    }

    /**
     * Always true: every state of this screen is painted on the game canvas.
     */
    public final boolean drawsOnCanvas() {
        return true;
    }

    /**
     * Stores the send outcome; update and state 12 act on it.
     */
    public final void setSmsResult(int result) {
        this.smsResult = result;
    }
}
