// The slide-in panel of GameCanvas.drawSlide: state is 0 once a panel of mode != 0 has closed.
public final class SlidePanel {
    public static int state;
}
