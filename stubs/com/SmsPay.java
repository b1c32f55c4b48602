/*
 * Stand-in for the SMS billing SDK's callback interface (not served): what the game's canvas
 * hands to PayCanvas so that the SDK can draw behind its offer and report a purchase.
 */
package com;

import javax.microedition.lcdui.Graphics;

public interface SmsPay {

    void drawOther(Graphics g);

    void keyPointerOther();

    /** 1 = paid, 0 = not paid. */
    void updateSmsPay(int result);
}
