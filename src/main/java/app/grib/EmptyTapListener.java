package app.grib;

/**
 * Tap handler that ignores every tap; the host passed in is not kept.
 */
public class EmptyTapListener
    implements k.a.a.a.c_2.e_2
{

    public EmptyTapListener(ListenerHost host)
    {
    }

    @Override
    public void a(k.a.a.a.c_2 source, int index)
    {
    }
}
