/*
 * Shows a two-line dialog panel across the screen width, either the script's spoken lines or a
 * list of choices. loadLine reads the entry at lineIndex, splits a leading speaker id off the
 * text, loads that speaker's face and an emotion sprite, and lays the text out in a RichText. draw
 * reveals the text typewriter-style every other frame and paints the current page with scroll
 * arrows and a key hint, or paints the options with a scroll bar. handleKey pages through the
 * text, finishes the reveal, loads the next entry, or hands the chosen option back to the script
 * runner. The paging fields scrollTop, currentLine, revealWidth and typing are shared by draw and
 * handleKey, and loadLine must run before text mode is drawn because draw reads textLayout.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 消息框类 - 用于显示对话框
 */
public final class MessageBox2 {

    /**
     * While false, draw and handleKey return at once; reset clears it.
     */
    boolean active;               // 是否激活
    String[] lines;               // 多行文本数组
    /**
     * A byte index into lines; loadLine treats a negative or too-large value, or a null array, as
     * having no text.
     */
    byte lineIndex;               // 当前脚本行索引
    private String speakerName;   // 说话人

    String[] options;             // 选项列表
    private byte selectedIndex;   // 选中选项索引

    /** 模式：0-文本，1-选项 */
    byte mode;
    /**
     * Compared only against mode; loadLine and reset switch back to it.
     */
    private static byte MODE_TEXT = 0;
    static byte MODE_OPTIONS = 1;
    

    private short width;          // 宽度
    private short panelHeight;    // 消息框高度
    private short textWidth;      // 文本区宽度
    /**
     * Height of the text area, not of one line: lineSpacing * visibleLines, so 18 * 2 = 36; used
     * as the RichText size and the scroll bar length.
     */
    private short lineHeight;     // 文本区高度（像素）

    private short padding;       // 内边距（左/右）
    private short marginTop;       // 上边距

    private RichText textLayout;        // 文本换行缓存
    private byte lineCount;       // 文本总行数

    /**
     * Page size for both text and options; the constructor fixes it at 2, and paging moves
     * scrollTop by this amount.
     */
    private byte visibleLines;    // 可见行数

    /**
     * First laid-out line on the current page; advancePage keeps it within 0 to lineCount - 1.
     */
    private byte scrollTop;       // 顶部显示的逻辑行索引
    private boolean showUpArrow;   // 是否显示向上箭头
    private boolean showDownArrow; // 是否显示向下箭头
    static Image arrowImage;       // 续页指示箭头
    private Sprite2 keyAnim;          // 按键提示动画
    private Image faceImage;      // 头像
    /**
     * Lines above it on the page are drawn whole, this line is clipped to revealWidth, and lines
     * after it are not drawn.
     */
    private byte currentLine;     // 当前打字机显示的逻辑行
    /**
     * Grows by ResourceUtils.textSpeed every other frame, so it can overshoot the line width; all
     * checks use >=.
     */
    private short revealWidth;    // 当前逻辑行已显示的像素宽度
    /** 行间距（像素） */
    private byte lineSpacing = 18;

    /** 当前说话人角色ID */
    short speakerId;
    private Image frameImage;      // 对话框外部的图片框
    boolean atTop;                 // 是否显示在屏幕顶部
    /**
     * draw shifts this window so the selected option stays among the visible rows.
     */
    private byte optionScroll = 0; // 可见选项起始索引（自定义滚动）
    /**
     * draw only advances the reveal while this is true; it goes false once the last line is fully
     * shown.
     */
    private boolean typing;        // 是否正在逐字显示

    /**
     * 构造函数 - 初始化消息框参数
     */
    public MessageBox2() {
        // Used both as the left text offset and, doubled, to shrink textWidth.
        padding = 8;
        marginTop = 8;

        // 根据字体高度设置行间距（至少18像素）
        lineSpacing = (byte) (ResourceUtils.fontHeight + 3);
        if (lineSpacing < 18) {
            lineSpacing = 18;
        }

        // 固定两行显示
        visibleLines = 2;
        // 对话框高度 = 内边距*2 + 行高*行数
        panelHeight = (short) (padding * 2 + lineSpacing * visibleLines);
        // 消息框宽度占满屏幕
        width = (short) GameView.instance.width;
        // 文本区宽度 = 总宽度 - 左右边距
        textWidth = (short) (width - padding * 2);
        // 行高按可见行数
        lineHeight = (short) (lineSpacing * visibleLines);

        // arrowImage is static, so boxes share one copy; reset sets it to null, and draw skips the
        // arrows until a later constructor loads it again.
        if (arrowImage == null) {
            arrowImage = ResourceCache.loadImage("/sys/arrow11.png", 0);
        }

        if (keyAnim == null) {
            keyAnim = new Sprite2();
            keyAnim.loadSheetWithPath("/sys/anjian01.av", "/sys/pics", 0);
        }
        if (frameImage == null) {
            frameImage = ResourceCache.loadImage("/sys/pics/240dlfr01.png", 0);
        }
        
    }

    /**
     * 重置消息框 - 清空所有状态
     */
    public final void reset() {
        // Puts the box back in text mode at the first entry with nothing shown.
        active = false;
        lineIndex = 0;
        selectedIndex = 0;
        mode = MODE_TEXT;
        // Hides and drops the shared emotion sprite so the next loadLine builds a fresh one.
        if (GameView.instance.gameScreen.emotionAnim != null) {
            GameView.instance.gameScreen.emotionAnim.visible = false;
            GameView.instance.gameScreen.emotionAnim = null;
        }
        arrowImage = null;
        // Tells the script runner to continue, passing 3.
        GameView.instance.gameScreen.script.advanceScript(3);
        Screen.needsRepaint = true;
        if (GameConfig.noCache) {
            ResourceCache.purge(0);
        }
    }

    /**
     * 推进到下一页或下一行（打字机效果）
     */
    private void advancePage() {
        // First branch: the page is not fully revealed yet, either because the typing line is not
        // the last line of the page or of the text, or because it is only partly revealed. It
        // jumps the reveal to the end of the page. Otherwise it turns to the next page.
        if (currentLine < scrollTop + visibleLines - 1 && currentLine < lineCount - 1 || revealWidth < textLayout.getLineWidth((int) currentLine)) {
            // 当前页最后一行直接显示完整
            currentLine = (byte) (scrollTop + visibleLines - 1);
            if (currentLine > lineCount - 1) currentLine = (byte) (lineCount - 1);
            revealWidth = textLayout.getLineWidth((int) currentLine);
        } else {
            // 切换下一页
            if (scrollTop + visibleLines - 1 < lineCount - 1) {
                // currentLine is left on the old page; draw's typing step then steps it onto the
                // new page's first line. Example: lineCount 5, scrollTop 0, currentLine 1 done, 0
                // + 1 < 4, so scrollTop becomes 2.
                scrollTop += visibleLines;
            }
            // Keeps scrollTop on a real line when the text has fewer lines than a full page.
            if (scrollTop > lineCount - 1) {
                scrollTop = (byte) (lineCount - 1);
            }
        }
    }

    /**
     * 加载当前脚本行 - 解析说话人并转换为UI文本
     */
    public final void loadLine() {
        if (GameConfig.noCache) {
            ResourceCache.purge(0);
        }

        String text = null;
        // An out-of-range lineIndex or missing lines leaves text null, which skips the speaker
        // parsing below.
        if (lineIndex < 0 || lines == null || lineIndex >= lines.length) {
            text = null;
        } else {
            text = lines[lineIndex];
        }

        speakerName = null;
        faceImage = null;
        // Text before the first "." is the speaker id: "12.Hello" gives id 12 and message "Hello".
        // Text with no dot is shown as is, with no name, face or emotion.
        int sep = text == null ? -1 : text.indexOf(".");
        if (sep != -1) {
            speakerId = ResourceUtils.parseShort(text.substring(0, sep));
            String msg = text.substring(sep + 1);
            // 角色头像
            String face = null;
            short roleIndex = GameData.roleIndex(speakerId);
            if (roleIndex >= 0) {
                face = GameData.roleExtras[roleIndex];
                if (face != null) {
                    // A bare file name is looked up under /face/ ("a.png" becomes "/face/a.png");
                    // a value containing a slash is used as a full path.
                    if (face.indexOf("/") < 0) {
                        face = "/face/" + face;
                    }
                }
            }
            if (face != null && !face.equals("")) {
                faceImage = ResourceCache.loadImage(face, 0);
            }

            // Speaker 1 takes its name from the first party member; any other id takes it from the
            // role table.
            if (speakerId == 1) {
                speakerName = ((Actor) GameData.party[0]).name;
            } else if (roleIndex >= 0) {
                speakerName = GameData.roleNames[roleIndex];
            }
            // Prefixes the message with the speaker's name inside a RichText colour tag, followed
            // by a full-width colon.
            text = "<0xfeff00-0x090908>" + speakerName + "：</>" + msg;

            Actor actor = GameView.instance.gameScreen.findSpriteById(speakerId);
            // The emotion sprite is built once and kept hidden, and only when emotion texts are
            // loaded.
            if (GameData.emotionTexts != null && GameView.instance.gameScreen.emotionAnim == null) {
                GameView.instance.gameScreen.emotionAnim = new Sprite2();
                GameView.instance.gameScreen.emotionAnim.loadSheetWithPath("/emotion/em.av", "/emotion/pics", 0);
                GameView.instance.gameScreen.emotionAnim.visible = false;
            }
            if (actor != null && GameView.instance.gameScreen.emotionAnim != null) {
                // Places it just right of the speaker's x and 3 pixels below the top of the
                // speaker's sprite.
                short px = (short) (actor.posX + 6);
                short py = (short) (actor.posY - actor.height + 3);
                GameView.instance.gameScreen.emotionAnim.setPosition(px, py);
                GameView.instance.gameScreen.emotionAnim.visible = true;
            }
        }

        // When text is null the previous textLayout and lineCount stay in place.
        if (text != null) {
            textLayout = new RichText();         // 创建文本对象
            textLayout.setOrigin(padding, 8);   // 设置原点
            textLayout.setSize(textWidth, lineHeight); // 设置大小

            textLayout.addText(text, "\r\n", 0xD4D4D4); // 添加文本
            lineCount = (byte) textLayout.getLineCount();
        }
        // Restarts the typewriter from the first line with nothing revealed.
        mode = MODE_TEXT;          // 设置为文本模式
        scrollTop = 0;               // 起始滚动到顶部
        currentLine = scrollTop;     // 当前行
        revealWidth = 0;
        typing = true; // 启用打字机效果
    }

    /**
     * 绘制消息框 - 绘制背景、说话人和文本/选项
     */
    public final void draw(Graphics g) {
        // Hidden while a dialog is open and the menu panel is in mode 1; handleKey makes the same
        // check.
        if (GameView.instance.dialog != null && GameMenuPanel.mode == 1) {
            return;
        }
        if (!active) {
            return;
        }

        // 打字机效果
        if (GameView.instance.frameCounter % 2 == 0 && typing == true) {
            if (revealWidth < textLayout.getLineWidth((int) currentLine)) {
                revealWidth += ResourceUtils.textSpeed;
            } else if (currentLine < scrollTop + visibleLines - 1 && currentLine < lineCount - 1) {
                currentLine += 1;
                revealWidth = 0;
            }
            // typing stops only on the text's last line; on earlier pages the reveal simply waits
            // at the page's end, because currentLine cannot pass it.
            if (currentLine >= lineCount - 1 && revealWidth >= textLayout.getLineWidth((int) currentLine)) {
                typing = false;
            }
        }

        // 消息框背景
        int y = GameView.instance.height - panelHeight; // 消息框的顶部位置
        if (atTop) {
            // With atTop the panel sits at y 1; otherwise it sits on the bottom edge, for example
            // 320 - 52 = 268.
            y = 1;
        }
        GameMenuPanel.drawFrame(g, 0, y, GameView.instance.width, panelHeight, 4, 0);
        
        if (mode == MODE_TEXT) {
            if (faceImage != null) {
                // Anchored by its bottom-left corner at the panel top, so the face sits just above
                // the panel.
                g.drawImage(faceImage, 1, y, Graphics.BOTTOM | Graphics.LEFT);
            }
            short py = 0;
            // 只绘制当前页内的可见行
            for (byte i = scrollTop; i < scrollTop + visibleLines; i++) {
                if (textLayout == null || i >= textLayout.getLineCount()) continue;
                if (i < currentLine) {
                    textLayout.drawLine(g, (int) (i), padding, y + marginTop + py, 0);
                } else if (i == currentLine) {
                    short w = textLayout.getLineHeight((int) i);
                    // Clips the typing line to revealWidth, then restores a full-screen clip so
                    // later drawing is not cut off.
                    g.setClip(padding, y + marginTop + py, revealWidth, w);
                    textLayout.drawLine(g, (int) i, padding, y + marginTop + py, 0);
                    g.setClip(0, 0, GameView.instance.width, GameView.instance.height);
                }
                py = (short) (py + textLayout.getLineHeight((int) i));
            }
            
            // Both arrows are worked out again each frame from scrollTop and lineCount.
            if (scrollTop > 0) {
                showUpArrow = true;
            }
            if (scrollTop + visibleLines - 1 < lineCount - 1) {
                showDownArrow = true;
            }
            if (scrollTop == 0) {
                showUpArrow = false;
            }
            if (scrollTop + visibleLines - 1 >= lineCount - 1) {
                showDownArrow = false;
            }
            
            if (showUpArrow && arrowImage != null) {
                int x = width / 2;
                // The image is used as two half-height tiles, tile 0 at the top edge and tile 1 at
                // the bottom edge; anchors 17 and 33 are TOP|HCENTER and BOTTOM|HCENTER.
                ResourceUtils.drawImageTile(g, arrowImage, (int) arrowImage.getWidth(), (int) arrowImage.getHeight() / 2, 0, (int) x, (int) y, 17);
            }
            if (showDownArrow && arrowImage != null) {
                int x = width / 2;
                int b = y + panelHeight;
                ResourceUtils.drawImageTile(g, arrowImage, (int) arrowImage.getWidth(), (int) arrowImage.getHeight() / 2, 1, x, b, 33);
            }
            
            // 当前页显示完整时显示按键提示
            if (keyAnim != null && textLayout != null
                    && revealWidth >= textLayout.getLineWidth((int) currentLine)
                    && (currentLine == scrollTop + visibleLines - 1 || currentLine == lineCount - 1)) {
                // The key hint appears once the typing line is fully shown and is the page's or
                // the text's last line; it steps one frame every third frame.
                keyAnim.setPosition(GameView.instance.width - 3 - 6, y + panelHeight - 5);
                keyAnim.draw(g);
                if (GameView.instance.frameCounter % 3 == 0) {
                    keyAnim.nextFrame(true);
                }
            }
            
        } else if (mode == MODE_OPTIONS) {
            // 确保选中项可见
            if (selectedIndex < optionScroll && selectedIndex >= 0) {
                // Example: with selectedIndex 3, optionScroll 0 and 2 visible rows, the next check
                // sets optionScroll to 2.
                optionScroll = selectedIndex;
            }
            if (selectedIndex > optionScroll + visibleLines - 1) {
                optionScroll = (byte) (selectedIndex - visibleLines + 1);
            }
            
            // 只绘制当前滚动页内的可见选项
            for (byte i = optionScroll; options != null && i < options.length && i < optionScroll + visibleLines; i++) {
                if (i == selectedIndex) {
                    if (options[(int) i] != null) {
                        Painter.drawSelectedItem(g, options[i], padding, y + marginTop + (i - optionScroll) * lineSpacing, GameView.instance.width - 20, lineSpacing + 2, 1, 1, 0xE77714, 0x741207);
                    }
                } else {
                    if (options[i] != null) {
                        g.setColor(0xD4D4D4);
                        g.drawString("" + options[i], padding, y + marginTop + (i - optionScroll) * lineSpacing, 20);
                    }
                }
            }
            
            if (options.length > visibleLines) {
                // Thumb size and position as percentages: 5 options give a = 200 / 5 = 40, and
                // optionScroll 3 gives b = 300 / 3 = 100.
                int a = (int) ((visibleLines * 100 / (int) options.length));
                int b = (int) ((optionScroll * 100 / (int) (options.length - visibleLines)));
                Drawing.drawScrollBar(g, GameView.instance.getWidth() - padding - 6, y + marginTop, lineHeight, Palette.m_scrollTrackColor, Palette.m_scrollThumbColor, a, b, 3);
            }
        }
    }

    /**
     * 处理按键事件 - 用于翻页/翻行或选择选项
     */
    public final void handleKey(int keyCode) {
        if (GameView.instance.dialog != null && GameMenuPanel.mode == 1) {
            return;
        }
        if (GameView.instance.gameScreen.transition != null && GameView.instance.gameScreen.transition.isRunning()) {
            return;
        }
        if (!active) {
            return;
        }

        if (mode == MODE_TEXT) {
            // Key 6 pages forward, key 1 pages back and key 8 confirms. Paging back leaves
            // currentLine alone, so the earlier lines, being above it, draw whole.
            if (keyCode == 6) {
                advancePage();
            } else if (keyCode == 1) {
                scrollTop -= visibleLines;
                if (scrollTop < 0) scrollTop = 0;
            } else if (keyCode == 8) {
                // 未到最后一页或未显示完整时先翻页
                if (!(scrollTop + visibleLines - 1 >= lineCount - 1 && revealWidth >= textLayout.getLineWidth((int) currentLine))) {
                    advancePage();
                    return;
                }
                // On the final script entry, confirm closes the dialog.
                if (lineIndex >= lines.length - 1) {
                    // 文本结束，返回上级
                    GameView.instance.gameScreen.clearDialog();
                    return;
                }
                // Loads the next entry once the page's last line, or the text's last line, is
                // fully shown.
                if ((currentLine >= scrollTop + visibleLines - 1 || currentLine >= lineCount - 1) && revealWidth >= textLayout.getLineWidth((int) currentLine)) {
                    if (lineIndex < lines.length - 1) {
                        // 跳到下一脚本行并加载
                        lineIndex++;
                        if (lineIndex > lines.length - 1) {
                            lineIndex = (byte) (lines.length - 1);
                        }
                        scrollTop = 0;
                        loadLine();
                    }
                    return;
                }
                // Reached when the typing line is done but the page's later line has not started;
                // this shows the rest of the page and stops typing.
                currentLine = (byte) (scrollTop + visibleLines - 1);
                if (currentLine > lineCount - 1) currentLine = (byte) (lineCount - 1);
                revealWidth = textLayout.getLineWidth((int) currentLine);
                typing = false;
            }
        } else if (mode == MODE_OPTIONS) {
            if (keyCode == 6) {
                // Down wraps from the last option to the first, and up wraps from the first to the
                // last.
                if (selectedIndex < options.length - 1) {
                    selectedIndex++;
                } else {
                    selectedIndex = 0; // 循环到顶部
                }
            } else if (keyCode == 1) {
                if (selectedIndex > 0) {
                    selectedIndex--;
                } else {
                    selectedIndex = (byte) (options.length - 1); // 循环到底部
                }
            } else if (keyCode == 8) {
                // 调用回调，处理选项选择结果
                if (GameView.instance.gameScreen.script != null) {
                    // Hands the chosen option's text to the script runner, then closes the dialog.
                    GameView.instance.gameScreen.script.setBlockString(options[selectedIndex]);
                }
                GameView.instance.gameScreen.clearDialog();
            } else if (keyCode == KeyMap.softRightCode) {
                // The right soft key selects the last option, used as the cancel choice, but only
                // when the script runner is set and the dialog has options; clearDialog runs before setBlockString
                // here, unlike the confirm key.
                if (GameView.instance.gameScreen.script != null && GameView.instance.gameScreen.dialog != null && GameView.instance.gameScreen.dialog.options != null) {
                    GameView.instance.gameScreen.clearDialog();
                    selectedIndex = (byte) (options.length - 1);
                    // 调用回调，处理选项选择结果
                    GameView.instance.gameScreen.script.setBlockString(options[selectedIndex]);
                }
            }
        }
    }
}
