/*
 * Runs a keypad-driven phone-and-password form in one of three modes picked from the exact title
 * text: login (mode 0), register (mode 1) and a plain single-field dialog (mode 2). handleKey is
 * called with the current key state; it appends digits to inputBuffer, mirrors them into
 * displayText, moves focusIndex over fields, options and buttons, and commits field text into
 * AppState.phone and AppState.password. It ends by raising submitted or cancelled, which this
 * class sets but never clears. The paint methods read the same focusIndex, displayText and
 * AppState values, and three of them step one shared blinkTick counter for the cursor.
 */
package tortatro;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class LoginForm {
    /**
     * Static, so it is loaded once by the first login or register form and reused by later ones;
     * mode 2 neither loads nor draws it.
     */
    public static Image inputImage;
    /**
     * Text of the field being edited; keys append digits only while it is shorter than 11
     * characters, but it can start longer when seeded from AppState.phone.
     */
    private StringBuffer inputBuffer = new StringBuffer();
    private String title;
    
    /**
     * Field text that the paint methods draw and that handleKey commits into AppState; it is
     * refreshed from inputBuffer after each edit, but a focus change that only clears the buffer
     * leaves it holding the old text.
     */
    public String displayText = "";
    public boolean submitted;
    public boolean cancelled;
    
    /**
     * Login: 0 phone, 1 password, 2 and 3 the two options, 4 confirm, 5 cancel. Register: 0 phone,
     * 1 and 2 the options, 3 confirm, 4 cancel. The plain dialog keeps it at 0.
     */
    public byte focusIndex;
    private byte mode;
    /**
     * Shared by paintDialog, paintInputField and paintBlinkingText; each call steps it through 0
     * to 6, and the cursor bar shows only on 0.
     */
    private byte blinkTick;

    public LoginForm(String title) {
        this.title = title;
        focusIndex = 0;
        AppState.reset();
        
        if (this.title.equals("登录")) {
            if (inputImage == null) {
                inputImage = AppState.loadImage("/res/input.png");
            }
            
            mode = 0;
            AppState.loadUser("USER");
            
            // Only two options exist, so a stored index above 1 is clamped; paintOptions places
            // the radio marker from this value.
            if (AppState.accountIndex > 1) {
                AppState.accountIndex = 1;
            }
            
            Settings.savedIndex = AppState.accountIndex;
            
            // A saved phone of 11 or more characters counts as complete, so focus starts on the
            // confirm button and one confirm press can submit if the password is also valid.
            if (AppState.phone.length() > 10) {
                focusIndex = 4;
            }
            
            // The buffer is seeded with the phone even when focus starts at 4, so a confirm there
            // copies it back into displayText.
            inputBuffer.append(AppState.phone);
            displayText = AppState.phone;
        } else if (this.title.equals("注册")) {
            if (inputImage == null) {
                inputImage = AppState.loadImage("/res/input.png");
            }
            
            Settings.savedIndex = 0;
            mode = 1;
        } else {
            mode = 2;
        }
    }

    public final void handleKey() {
        // Handle number input
        if (inputBuffer.length() < 11) {
            if (AppState.isKeyPressed(Canvas.KEY_NUM0)) {
                inputBuffer.append("0");
                displayText = inputBuffer.toString();
            } else if (AppState.isKeyPressed(Canvas.KEY_NUM1)) {
                inputBuffer.append("1");
                displayText = inputBuffer.toString();
            } else if (AppState.isKeyPressed(Canvas.KEY_NUM2)) {
                inputBuffer.append("2");
                displayText = inputBuffer.toString();
            } else if (AppState.isKeyPressed(Canvas.KEY_NUM3)) {
                inputBuffer.append("3");
                displayText = inputBuffer.toString();
            } else if (AppState.isKeyPressed(Canvas.KEY_NUM4)) {
                inputBuffer.append("4");
                displayText = inputBuffer.toString();
            } else if (AppState.isKeyPressed(Canvas.KEY_NUM5)) {
                inputBuffer.append("5");
                displayText = inputBuffer.toString();
            } else if (AppState.isKeyPressed(Canvas.KEY_NUM6)) {
                inputBuffer.append("6");
                displayText = inputBuffer.toString();
            } else if (AppState.isKeyPressed(Canvas.KEY_NUM7)) {
                inputBuffer.append("7");
                displayText = inputBuffer.toString();
            } else if (AppState.isKeyPressed(Canvas.KEY_NUM8)) {
                inputBuffer.append("8");
                displayText = inputBuffer.toString();
            } else if (AppState.isKeyPressed(Canvas.KEY_NUM9)) {
                inputBuffer.append("9");
                displayText = inputBuffer.toString();
            }
        }

        // Delete handling
        boolean wasBack;
        // Key 1 deletes only when a text field has focus (any focus in the dialog, 0 or 1 in
        // login, 0 in register) and then returns. Elsewhere the press stays in wasBack and falls
        // through to act as the up key.
        if ((wasBack = AppState.isKeyPressed(1)) && 
            (mode == 2 || (mode == 0 && focusIndex < 2) || (mode == 1 && focusIndex == 0))) {
            int length = inputBuffer.length();
            if (length > 0) {
                inputBuffer.deleteCharAt(length - 1);
                displayText = inputBuffer.toString();
            }
            return;
        }

        // Focus navigation
        if (mode != 2) {
            // Moving up from the password (1 to 0) saves displayText as the password; in login the
            // buffer is then cleared and reloaded with the newly focused field's stored value, so
            // editing resumes where it stopped, and focus 2 or above gets an empty buffer.
            if (AppState.isKeyPressed(2) || wasBack) {
                if (focusIndex > 0) {
                    focusIndex--;
                    if (mode == 0 && focusIndex == 0) {
                        AppState.password = displayText;
                    }
                } else {
                    // Up on the first field has nowhere to go, so it keeps what was typed there.
                    return;
                }
                
                if (mode == 0) {
                    inputBuffer.setLength(0);
                    if (focusIndex == 0) {
                        inputBuffer.append(AppState.phone);
                        displayText = inputBuffer.toString();
                    }
                    
                    if (focusIndex == 1) {
                        inputBuffer.append(AppState.password);
                        displayText = inputBuffer.toString();
                    }
                }
            }
            
            // Keys 4 and 3 move down. In login, leaving the phone saves it and loads the password
            // for editing, and leaving the password saves it and clears the buffer. Focus stops at
            // the cancel button: 5 in login, 4 in register.
            if (AppState.isKeyPressed(4) || AppState.isKeyPressed(3)) {
                if (mode == 0) {
                    if (focusIndex == 0) {
                        AppState.phone = displayText;
                        inputBuffer.setLength(0);
                        inputBuffer.append(AppState.password);
                        displayText = AppState.password;
                    }
                    
                    if (focusIndex == 1) {
                        AppState.password = displayText;
                        inputBuffer.setLength(0);
                    }
                    
                    if (focusIndex < 5) {
                        focusIndex++;
                    }
                } else {
                    if (focusIndex == 0) {
                        AppState.phone = displayText;
                    }
                    
                    if (focusIndex < 4) {
                        focusIndex++;
                    }
                }
            }
        }

        // Confirm handling
        if (AppState.isKeyPressed(-6) || AppState.isKeyPressed(8)) {
            // Radio option selection
            if (mode == 0 && (focusIndex == 2 || focusIndex == 3)) {
                // Login focus 2 and 3, and register focus 1 and 2 below, map to option 0 and 1;
                // the choice goes to both AppState and Settings, and the return keeps the field
                // commit below from running.
                AppState.accountIndex = Settings.savedIndex = (byte)(focusIndex - 2);
                return;
            }
            
            if (mode == 1 && (focusIndex == 1 || focusIndex == 2)) {
                AppState.accountIndex = Settings.savedIndex = (byte)(focusIndex - 1);
                return;
            }
            
            // Cancel buttons
            if ((mode == 0 && focusIndex == 5) || (mode == 1 && focusIndex == 4)) {
                // Cancel commits nothing, so the steps below must not run with this focus.
                cancelled = true;
                return;
            }
            
            // Text field handling
            if (inputBuffer.length() > 0) {
                // A non-empty buffer is committed to the focused field; an empty one blanks
                // displayText, which in register mode then becomes an empty phone further down.
                displayText = inputBuffer.toString();
                if (mode == 0) {
                    if (focusIndex == 0) {
                        AppState.phone = displayText;
                    } else if (focusIndex == 1) {
                        AppState.password = displayText;
                    }
                } else if (mode == 1 && focusIndex == 0) {
                    AppState.phone = displayText;
                }
            } else {
                displayText = "";
            }

            // Form submission
            if (mode == 2) {
                submitted = true;
            } else {
                // Login mode
                if (mode == 0 && focusIndex == 4) {
                    // Submits only with a phone of at least 11 characters and a password of at
                    // least 6; otherwise focus returns to the first failing field with its stored
                    // text reloaded. E.g. a 10-digit phone sends focus to 0 even when the password
                    // is valid.
                    boolean hasPhone = (AppState.phone != null && AppState.phone.length() >= 11);
                    if (hasPhone && AppState.password != null && AppState.password.length() >= 6) {
                        submitted = true;
                    } else {
                        inputBuffer.setLength(0);
                        if (!hasPhone) {
                            inputBuffer.append(AppState.phone);
                            displayText = AppState.phone;
                            focusIndex = 0;
                        } else {
                            inputBuffer.append(AppState.password);
                            displayText = AppState.password;
                            focusIndex = 1;
                        }
                    }
                } else if (mode == 0) {
                    // Confirm on the phone or password commits it, clears the buffer and jumps
                    // straight to the confirm button, skipping the other field; a second confirm
                    // runs the check above.
                    if (focusIndex == 0) {
                        AppState.phone = displayText;
                    } else if (focusIndex == 1) {
                        AppState.password = displayText;
                    }
                    inputBuffer.setLength(0);
                    focusIndex = 4;
                }
                
                // Register mode
                if (mode == 1 && focusIndex == 3) {
                    // Register checks only the phone: 11 or more characters submits, otherwise
                    // focus goes back to the phone field.
                    if (AppState.phone != null && AppState.phone.length() >= 11) {
                        submitted = true;
                    } else {
                        focusIndex = 0;
                    }
                } else if (mode == 1) {
                    // Reached only at focus 0, since register focus 1, 2 and 4 returned earlier;
                    // the phone is committed even when empty and focus jumps to the register
                    // button.
                    AppState.phone = displayText;
                    focusIndex = 3;
                }
            }
        } else if (AppState.isKeyPressed(-7)) {
            // Cancel with right soft key
            if (mode == 2) {
                cancelled = true;
                return;
            }
            
            // In login and register the first right-soft-key press moves focus to the cancel
            // button and a second press cancels; the dialog above cancels at once.
            if (mode == 0) {
                if (focusIndex == 5) {
                    cancelled = true;
                } else {
                    focusIndex = 5;
                }
            }
            
            if (mode == 1) {
                if (focusIndex == 4) {
                    cancelled = true;
                } else {
                    focusIndex = 4;
                }
            }
        }
    }

    /**
     * Draws a dialog at fixed absolute coordinates, unlike paintScreen, which centres its layout:
     * frame, field outline, title, both button labels and displayText with the blinking bar.
     */
    public final void paintDialog(Graphics g) {
        // Draw main panel
        Painter.drawFrame(16, 10, 100, 100, g);
        
        // Draw input boundaries
        g.setColor(0XFF, 0XFF, 0X00);
        Painter.drawLine(24, 44, 16, true, g);
        Painter.drawLine(103, 44, 16, true, g);
        Painter.drawLine(26, 43, 78, false, g);
        Painter.drawLine(26, 59, 78, false, g);
        
        // Draw title and buttons
        g.drawString(title, 26, 20, Graphics.TOP | Graphics.LEFT);
        g.drawString("取消", 86, 88, Graphics.TOP | Graphics.LEFT);
        g.drawString("确认", 24, 88, Graphics.TOP | Graphics.LEFT);

        // Handle cursor blinking for display text
        blinkTick++;
        // The counter runs 1 to 6 and wraps to 0, so the bar shows on one call in seven; calling
        // more than one of the methods sharing it per frame makes the blink faster.
        if (blinkTick > 6) {
            blinkTick = 0;
        }
        
        if (blinkTick == 0) {
            g.drawString(displayText + "|", 31, 45, Graphics.TOP | Graphics.LEFT);
        } else {
            g.drawString(displayText, 31, 45, Graphics.TOP | Graphics.LEFT);
        }
        
        // Draw form decorations
        Painter.drawLine(16, 7, 100, false, g);
        Painter.drawLine(16, 10, 100, false, g);
        Painter.drawLine(16, 110, 100, false, g);
        Painter.drawLine(16, 10, 100, true, g);
        Painter.drawLine(114, 10, 100, true, g);
    }

    /**
     * Draws inputBuffer rather than displayText, so after a focus change that only cleared the
     * buffer it shows the empty field while displayText still holds the old text.
     */
    public final void paintInputField(Graphics g, int x, int y) {
        blinkTick++;
        if (blinkTick > 6) {
            blinkTick = 0;
        }
        
        // Draw corner brackets
        Painter.drawLine(x - 2, y + 1, 16, true, g);
        Painter.drawLine(x + 79, y + 1, 16, true, g);
        Painter.drawLine(x, y, 80, false, g);
        Painter.drawLine(x, y + 16, 80, false, g);
        
        // Draw text with cursor
        if (blinkTick == 0) {
            g.drawString(inputBuffer.toString() + "|", x + 2, y, Graphics.TOP | Graphics.LEFT);
        } else {
            g.drawString(inputBuffer.toString(), x + 2, y, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Draws the centred login or register screen; for mode 2 it draws nothing.
     */
    public final void paintScreen(Graphics g) {
        // The layout is 128 pixels wide and centred: layoutX, its left edge, is half the spare
        // width. For example, a 176-pixel screen gives (176 - 128) >> 1 = 24.
        int layoutX = (AppState.screenWidth - 128) >> 1;
        
        // Black text
        g.setColor(0X000000);
        
        if (mode == 0) {
            // Login mode
            g.drawImage(inputImage, layoutX, 20, 0);
            
            // The focused field draws displayText with the cursor; the other draws its stored
            // AppState value, the password as one asterisk per character cut from a fixed run of
            // asterisks.
            if (focusIndex == 0) {
                // Phone number field focused
                paintBlinkingText(g, layoutX + 31, 27);
                
                if (!AppState.password.equals("")) {
                    g.drawSubstring("************", 0, AppState.password.length(), 
                                  layoutX + 32, 50, 0);
                }
            } else if (focusIndex == 1) {
                // Password field focused
                if (AppState.phone != null) {
                    g.drawString(AppState.phone, layoutX + 32, 27, 0);
                }
                
                paintBlinkingText(g, layoutX + 31, 49);
            } else {
                // Neither field focused
                if (AppState.phone != null) {
                    g.drawString(AppState.phone, layoutX + 32, 27, 0);
                }
                
                if (!AppState.password.equals("")) {
                    g.drawSubstring("***********", 0, AppState.password.length(), 
                                  layoutX + 32, 50, 0);
                }
            }
            
            // Focus rectangles in paintOptions use the current colour: black here, white in
            // register mode.
            paintOptions(g, layoutX, 20);
            
            // Draw action buttons
            g.setColor(0X000000);
            g.drawString("登录", layoutX + 13, 93, 0);
            g.drawString("取消", layoutX + 88, 93, 0);
        } else if (mode == 1) {
            // Register mode
            g.setClip(0, 0, AppState.screenWidth, AppState.screenHeight);
            g.drawImage(inputImage, layoutX, 45, 0);
            g.setColor(0XD6CDA5);
            g.fillRect(layoutX, 5, 127, 60);
            g.setClip(layoutX, 5, 127, 6);
            g.drawImage(inputImage, layoutX, 5, 0);
            g.setClip(layoutX + 4, 71, 30, 22);
            g.drawImage(inputImage, layoutX - 32 + 8, 66, 0);
            g.setClip(0, 0, AppState.screenWidth, AppState.screenHeight);
            
            // Display registration notice text
            String notice = "请输入真实手机号，密码将通过短信发送到该号码，完全免费注册，承诺不会被用作任何其他用途";
            int noticeLength = notice.length();
            // fontInfo packs character width in bits 5 to 9 and line height in bits 0 to 4. With
            // the 43-character notice and 12-pixel-wide characters, charsPerLine is 128 / 12 = 10
            // and totalLines rounds 43 / 10 up to 5.
            int charsPerLine = 128 / ((AppState.fontInfo >> 5) & 0x1F);
            int totalLines = noticeLength / charsPerLine + (noticeLength % charsPerLine == 0 ? 0 : 1);
            byte lineHeight = (byte)(AppState.fontInfo & 0x1F);
            // The notice area is 54 pixels tall; e.g. a 12-pixel line height fits 54 / 12 = 4
            // lines.
            byte maxVisibleLines = (byte)(54 / lineHeight);
            
            g.setColor(0);
            int startLine = 1;
            int noticeLine = 5;
            
            // Set clipping for text area
            g.setClip(layoutX + 4, 5, 126, 70);
            
            // Advance scroll counter
            ScrollState.offset = (ScrollState.offset + 1) & 0XFF;
            
            // Calculate scrolling lines
            if (totalLines > maxVisibleLines) {
                if (ScrollState.offset < 84) {
                    startLine = 1;
                    if (ScrollState.offset > 85 - lineHeight - lineHeight && (ScrollState.offset & 1) == 0) {
                        noticeLine--;
                    }
                } else if (ScrollState.offset < 168) {
                    startLine = 2;
                    if (ScrollState.offset > 169 - lineHeight - lineHeight && (ScrollState.offset & 1) == 0) {
                        noticeLine--;
                    }
                } else {
                    startLine = 3;
                }
            }
            
            // Draw visible lines
            for (int line = startLine; line <= totalLines && (line - startLine) < maxVisibleLines; 
                 line++, noticeLine += lineHeight) {
                if (line * charsPerLine > noticeLength) {
                    g.drawString(notice.substring(line * charsPerLine - charsPerLine), 
                               layoutX + 4, noticeLine, 0);
                } else {
                    g.drawSubstring(notice, line * charsPerLine - charsPerLine, charsPerLine, 
                                   layoutX + 4, noticeLine, 0);
                }
            }
            
            // Reset clipping
            g.setClip(0, 0, AppState.screenWidth, AppState.screenHeight);
            
            // Draw phone number field
            layoutX -= 8;
            // layoutX was moved 8 pixels left for the phone label and field, so paintOptions below
            // gets layoutX + 8, the centred origin again.
            g.drawString("手机号:", layoutX + 12, 55, 0);
            g.setColor(0XFFFFFF);
            
            if (focusIndex == 0) {
                paintBlinkingText(g, layoutX + 15, 72);
            } else if (AppState.phone != null) {
                g.drawString(AppState.phone, layoutX + 16, 72, 0);
            }
            
            paintOptions(g, layoutX + 8, 35);
            
            // Draw action buttons
            g.setColor(0X000000);
            g.drawString("注册", layoutX + 21, 108, 0);
            g.drawString("取消", layoutX + 96, 108, 0);
        }
    }

    /**
     * Serves both login and register by translating focus positions through firstOptionFocus and
     * confirmFocus; offsetY shifts the whole option and button block.
     */
    private void paintOptions(Graphics g, int layoutX, int offsetY) {
        int firstOptionFocus = 0;
        int rowOffset = 0;
        
        // Determine offsets based on mode
        if (mode == 0) {
            // firstOptionFocus is the focus index of the first option (2 in login, 1 in register).
            // rowOffset moves the register rows 10 pixels lower.
            firstOptionFocus = 2;
        } else if (mode == 1) {
            firstOptionFocus = 1;
            rowOffset = 10;
        }
        
        // Draw focus indicators
        if (focusIndex == firstOptionFocus) {
            g.drawRect(layoutX + 12, offsetY + 45 + rowOffset, 13, 13);
        } else if (focusIndex == firstOptionFocus + 1) {
            g.drawRect(layoutX + 69, offsetY + 45 + rowOffset, 13, 13);
        }
        
        // Draw selected radio marker
        g.setColor(0X000000);
        // accountIndex 0 puts the marker at layoutX + 17 and 1 at layoutX + 73, inside the option
        // boxes drawn at +12 and +69.
        g.fillArc(layoutX + 17 + AppState.accountIndex * 56, offsetY + 49 + rowOffset, 
                 6, 6, 0, 360);
        
        // Draw button frames
        Painter.drawIcon(g, layoutX + 5, offsetY + 70, 0);
        Painter.drawIcon(g, layoutX + 80, offsetY + 70, 0);
        
        // Fill button backgrounds
        g.setColor(0XD6CDA5);
        g.fillRect(layoutX + 7, offsetY + 73, 36, 16);
        g.fillRect(layoutX + 82, offsetY + 73, 36, 16);
        
        // Highlight focused button
        g.setColor(0XFFFFFF);
        int confirmFocus = 0;
        
        if (mode == 0) {
            // confirmFocus is the focus index of the confirm button; the cancel button always
            // comes right after it.
            confirmFocus = 4;
        } else if (mode == 1) {
            confirmFocus = 3;
        }
        
        // The focused button is repainted white over the background fill just drawn, so only one
        // button appears highlighted.
        if (focusIndex == confirmFocus) {
            g.fillRect(layoutX + 7, offsetY + 73, 36, 16);
        } else if (focusIndex == confirmFocus + 1) {
            g.fillRect(layoutX + 82, offsetY + 73, 36, 16);
        }
    }

    /**
     * Draws displayText one pixel right of x, stepping the same blink counter as the other paint
     * methods.
     */
    public final void paintBlinkingText(Graphics g, int x, int y) {
        blinkTick++;
        if (blinkTick > 6) {
            blinkTick = 0;
        }
        
        if (blinkTick == 0) {
            g.drawString(displayText + "|", x + 1, y, Graphics.TOP | Graphics.LEFT);
        } else {
            g.drawString(displayText, x + 1, y, Graphics.TOP | Graphics.LEFT);
        }
    }
}
