/*
 * Stand-in for the SMS billing SDK's PayCanvas (not served; billing is not rebuilt here). It
 * shows the offer it is handed over the game's picture; any key closes it. It never charges:
 * every offer answers unpaid (updateSmsPay(0)) and the display goes back to the game.
 */
package com;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public class PayCanvas extends Canvas {

    private final MIDlet midlet;
    private final SmsPay game;
    private String title = "";
    private String text = "";
    private int price;
    private int textColor;
    private int backColor;

    public PayCanvas(MIDlet midlet, SmsPay game, String store, int width, int height) {
        this.midlet = midlet;
        this.game = game;
        setFullScreenMode(true);
    }

    public void paySms(int item, String title, String text, int price, int textColor, int backColor,
            char key, String code, String extra) {
        this.title = title;
        this.text = text;
        this.price = price;
        this.textColor = textColor;
        this.backColor = backColor;
        repaint();
    }

    protected void paint(Graphics g) {
        game.drawOther(g);
        g.setColor(backColor);
        g.fillRect(20, 100, getWidth() - 40, 120);
        g.setColor(textColor);
        g.drawString(title, getWidth() / 2, 110, Graphics.TOP | Graphics.HCENTER);
        g.drawString(text, getWidth() / 2, 140, Graphics.TOP | Graphics.HCENTER);
        g.drawString(price + "", getWidth() / 2, 170, Graphics.TOP | Graphics.HCENTER);
    }

    protected void keyPressed(int keyCode) {
        game.updateSmsPay(0);
        Display.getDisplay(midlet).setCurrent((Displayable) game);
    }
}
