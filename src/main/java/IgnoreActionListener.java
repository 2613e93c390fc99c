/*
 * Action listener that does nothing when fired; it only keeps a reference to its owning display.
 */
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class IgnoreActionListener
    implements ActionListener
{

    final Display owner;

    IgnoreActionListener(Display display)
    {
        owner = display;
    }

    @Override
    public void actionPerformed(ActionEvent event)
    {
    }
}
