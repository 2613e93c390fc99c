/*
 * Copies the chooser's current colour into the shared Options.chosenColor whenever an action
 * fires. getRGB packs alpha, red, green and blue into one int.
 */
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JColorChooser;

class ColorChooserListener
    implements ActionListener
{

    final Display owner;
    private final JColorChooser colorChooser;

    ColorChooserListener(Display display, JColorChooser chooser)
    {
        owner = display;
        colorChooser = chooser;
    }

    @Override
    public void actionPerformed(ActionEvent event)
    {
        Options.chosenColor = colorChooser.getColor().getRGB();
    }
}
