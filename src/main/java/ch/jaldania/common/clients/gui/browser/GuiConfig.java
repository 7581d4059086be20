package ch.jaldania.common.clients.gui.browser;

/**
 * The geometry of the main window, stored through the daemon so that the next start opens with it.
 */
public record GuiConfig(double width, double height, double x, double y) {
}
