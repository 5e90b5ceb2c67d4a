package it.custom.powertool.api.android.example;

import it.custom.powertool.api.android.CustomXmlAndroidAPI;
import it.custom.printer.api.android.CustomPrinter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

/**
 * The README's example: fills the sample shelf label, previews it and prints it on the printer
 * stand-in. Robolectric is only the Android host here; it hands over the application Context.
 */
@RunWith(RobolectricTestRunner.class)
public class LabelExample {

    @Test
    public void run() throws Exception {
        // The template, its param file and its image, with the fonts folder beside them
        File dir = new File("target/example").getAbsoluteFile();
        // The fonts folder has to sit beside the template; mkdirs just returns false when it is
        // already there.
        new File(dir, "fonts").mkdirs();
        for (String name : new String[] {"label.xml", "params.xml", "logo.png"}) {
            // A resource missing from the classpath gives a null stream, and Files.copy then
            // throws.
            try (InputStream in = LabelExample.class.getResourceAsStream("/" + name)) {
                Files.copy(in, new File(dir, name).toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
        }
        for (String font : new String[] {"DejaVuSans.ttf", "DejaVuSans-Bold.ttf"}) {
            // Fonts come from the system DejaVu folder, so these two files must be installed for
            // the run to work.
            Files.copy(Paths.get("/usr/share/fonts/truetype/dejavu", font), new File(dir, "fonts/" + font).toPath(),
                    StandardCopyOption.REPLACE_EXISTING);
        }

        CustomXmlAndroidAPI api = new CustomXmlAndroidAPI(RuntimeEnvironment.getApplication());
        api.SetXmlFileName(new File(dir, "label.xml").getPath());
        api.SetXmlObjectTag("price.text", "12.90 EUR");
        // This is applied after price.text was set, so any entry for the same key in the param
        // file comes last.
        api.SetXmlObjectFromParamFile(new File(dir, "params.xml").getPath());

        String errors = api.GetXmlParsingErrors();
        // An empty string means the template parsed without complaints.
        System.out.println("parsing errors: " + (errors.isEmpty() ? "none" : errors));

        File preview = new File(dir, "preview.png");
        api.PreviewXml(preview.getPath());
        System.out.println("preview: " + preview);

        File printed = new File(dir, "printed");
        api.PrintXml(new CustomPrinter("example printer", printed));
        System.out.println("printed on the stand-in: " + new File(printed, "print-1.png"));
        // After Dispose the template is dropped, and further calls throw code 5.
        api.Dispose();
    }
}
