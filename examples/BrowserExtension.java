import com.dorrinix.form.MainForm;

/**
 * Does the Firefox extension's part: takes the wallet, captures a web form through MainForm's
 * interface functions, fills it back and lists the folder it landed in, printing each call and
 * its result.  Log in to a database that has a password first; each capture saves the file.
 *
 *     mvn -q compile && java -cp target/classes examples/BrowserExtension.java ADDRESS NAME=VALUE...
 */
public class BrowserExtension {

    static void print(String call, Object result) {
        System.out.println(call + " = " + result);
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 2) {
            System.out.println("usage: BrowserExtension ADDRESS NAME=VALUE...");
            return;
        }
        String address = args[0];
        MainForm wallet = MainForm.getInstance(false);
        wallet.showApp(true);
        System.out.println("Log in to a database in the wallet window...");
        while (wallet.isLogin() == 0) {
            Thread.sleep(500);
        }

        // Capture the form as the extension does.
        Object[] formId = new Object[1];
        print("addForm(null, " + address + ")", wallet.addForm(null, address, formId) + " " + formId[0]);
        String form = (String)formId[0];
        print("setFormAttribute(Name, login)", wallet.setFormAttribute(form, "Name", "login"));
        print("setFormAttribute(Action, " + address + ")", wallet.setFormAttribute(form, "Action", address));
        print("setFormAttribute(Method, post)", wallet.setFormAttribute(form, "Method", "post"));
        for (int i = 1; i < args.length; i++) {
            String name = args[i].substring(0, args[i].indexOf('='));
            String value = args[i].substring(args[i].indexOf('=') + 1);
            print("addFormField(" + name + ", " + name + "Id, text, " + value + ")",
                    wallet.addFormField(form, name, name + "Id", "text", value));
        }

        // Fill it back.
        Object[] location = new Object[1];
        print("getForm(null, login, " + address + ")", wallet.getForm(null, "login", address, location) + " " + location[0]);
        int count = wallet.getFormFieldCount(form);
        print("getFormFieldCount", count);
        Object[] name = new Object[1];
        Object[] id = new Object[1];
        Object[] type = new Object[1];
        Object[] value = new Object[1];
        for (int i = 0; i < count; i++) {
            print("getFormField(" + i + ")", wallet.getFormField(form, i, name, id, type, value)
                    + " " + name[0] + " " + id[0] + " " + type[0] + " " + value[0]);
        }
        String first = args[1].substring(0, args[1].indexOf('='));
        print("getFormFieldByName(" + first + ")", wallet.getFormFieldByName(form, first, id, type, value)
                + " " + id[0] + " " + type[0] + " " + value[0]);
        print("getFormFieldById(" + first + "Id)", wallet.getFormFieldById(form, first + "Id", name, type, value)
                + " " + name[0] + " " + type[0] + " " + value[0]);
        Object[] answer = new Object[1];
        print("guessFormFieldValue(" + first + ")",
                wallet.guessFormFieldValue(address, "login", first, first + "Id", "text", answer) + " " + answer[0]);
        print("getFormAttribute(Name)", wallet.getFormAttribute(form, "Name", value) + " " + value[0]);

        // List the folder the form landed in.
        String folder = form.substring(0, form.lastIndexOf('/'));
        int children = wallet.getChildCount(folder);
        print("getChildCount(" + folder + ")", children);
        int[] kind = new int[1];
        for (int i = 0; i < children; i++) {
            print("getChildItem(" + folder + ", " + i + ")", wallet.getChildItem(folder, i, name, kind) + " " + name[0] + " " + kind[0]);
        }
        System.exit(0);
    }
}
