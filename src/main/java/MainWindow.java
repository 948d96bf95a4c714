/*
 * Builds and runs the desktop window for recovering data from a device backup: the user picks a
 * backup and a target folder and starts a recovery, and register and upgrade forms handle the
 * license. main creates an instance and calls launch, which reads the license state and sets up a
 * second, cached MainWindow as the visible frame. launch then calls initComponents to build every
 * panel on the first instance and adds its main panel to that frame. actionPerformed dispatches
 * each button and combo event by its source, checks form input, and calls LicenseManager or
 * BackupUtils. Long work runs on new threads through RecoveryTask or PhoneDataRecovery, and
 * refreshRegistrationView reshapes the form after a license change.
 */
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import javax.swing.GroupLayout;
import javax.swing.GroupLayout.Alignment;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.LayoutStyle.ComponentPlacement;
import javax.swing.SwingConstants;
import javax.swing.UIManager;

/**
 * Acts both as the frame class and as the single ActionListener for its own buttons and combo. Two
 * instances are involved at run time: the one main creates owns the components and the flags, and
 * the one getFrame caches is the window shown on screen.
 */
public final class MainWindow extends JFrame implements ActionListener {
	  /**
	   * Default font for the combo, the image buttons and the link labels, and for the copy button
	   * on non-Windows systems. smallFont is used only for that copy button on Windows.
	   */
	  protected static Font labelFont = new Font("Arial", Font.PLAIN, 13);
	   private static Font smallFont = new Font("Arial", Font.PLAIN, 12);
	   /**
	    * Lazily filled by getFrame and then reused. launch, actionPerformed (exit),
	    * refreshRegistrationView and showBackupDialog all act on this instance rather than on
	    * this, so it must be set before any of them touch it.
	    */
	   private MainWindow cachedFrame = null;
	   private JPanel mainPanel;
	   private JPanel recoverPanel;
	   private JPanel detailsPanel;
	   private JPanel statsPanel;
	   private JPanel registerPanel;
	   private JPanel upgradePanel;
	   private JSeparator topSeparator;
	   private JSeparator bottomSeparator;
	   private CustomButton recoverButton;
	   private CustomButton exitButton;
	   private CustomButton browseButton;
	   private CustomButton copyIdButton;
	   private CustomButton registerButton;
	   private CustomButton upgradeButton;
	   private BackupComboBox backupCombo;
	   private StyledTextField folderField;
	   private StyledTextField emailField;
	   private StyledTextField serialField;
	   private StyledTextField softwareIdField;
	   private StyledTextField upgradeKeyField;
	   private StyledTextField upgradeEmailField;
	   private ImageIcon loaderIcon;
	   private ImageIcon iphoneIcon;
	   private ImageIcon ipodIcon;
	   private ImageIcon ipadIcon;
	   private ImageIcon contactsIcon;
	   private ImageIcon photoIcon;
	   private ImageIcon videoIcon;
	   private ImageIcon historyIcon;
	   private ImageIcon textIcon;
	   private ImageIcon notesIcon;
	   private ImageIcon voiceMemoIcon;
	   private ImageIcon remindersIcon;
	   private JLabel loadingLabel;
	   private MessageLabel pleaseSelectLabel;
	   private MessageLabel recoverToLabel;
	   private MessageLabel defaultFolderLabel;
	   private MessageLabel helpLabel;
	   private MessageLabel deviceLabel;
	   private MessageLabel firmwareLabel;
	   private MessageLabel imeiLabel;
	   private MessageLabel dateLabel;
	   private MessageLabel registerHeading;
	   private MessageLabel upgradeHeading;
	   private MessageLabel emailIdLabel;
	   private MessageLabel serialKeyLabel;
	   private MessageLabel upgradeKeyLabel;
	   private MessageLabel softwareIdLabel;
	   private MessageLabel buyNowLabel;
	   private MessageLabel upgradeLinkLabel;
	   private MessageLabel encryptedLinkLabel;
	   private MessageLabel supportEmailLabel;
	   private MessageLabel statusLabel;
	   /**
	    * Static, so every call to initComponents replaces the shared instance. The recover panel's
	    * layout places whichever instance is current at the time the layout is built.
	    */
	   private static MessageLabel messageLabel;
	   /**
	    * Value column of the details panel, shown beside the bold captions. These are protected
	    * static and start empty, so other classes in the package can write device details into
	    * them without holding a window reference.
	    */
	   protected static MessageLabel deviceValue;
	   protected static MessageLabel firmwareValue;
	   protected static MessageLabel imeiValue;
	   protected static MessageLabel dateValue;
	   protected static MessageLabel statusValue;
	   private static JLabel backupDetailsHeading;
	   private static JLabel contactsIconLabel;
	   /**
	    * Each count label sits beside its category icon in the stats panel. All of them start
	    * empty and are protected static, so they can be filled from outside the window.
	    */
	   protected static JLabel contactsCount;
	   private static JLabel photoIconLabel;
	   protected static JLabel photoCount;
	   private static JLabel videoIconLabel;
	   protected static JLabel videoCount;
	   private static JLabel textIconLabel;
	   protected static JLabel textCount;
	   private static JLabel notesIconLabel;
	   protected static JLabel notesCount;
	   private static JLabel historyIconLabel;
	   protected static JLabel historyCount;
	   private static JLabel voiceMemoIconLabel;
	   protected static JLabel voiceMemoCount;
	   private static JLabel remindersIconLabel;
	   protected static JLabel remindersCount;
	   /**
	    * Kept as a field, not a local, because refreshRegistrationView swaps the register panel
	    * for the upgrade panel through this layout after construction.
	    */
	   private GroupLayout mainLayout;
	   private JLabel deviceIconLabel;
	   private Font headingFont = new Font("Arial", Font.BOLD, 16);
	   /**
	    * Placeholder value. launch overwrites it with a URL-encoded subject and body that ends
	    * with the software id.
	    */
	   String mailtoUrl = "mailto:support@northwind.example";
	   /**
	    * Maps display text to a folder path. The prompt entry maps to the sentinel "OpenBackup",
	    * the same value the combo's placeholder item uses to mean "nothing chosen".
	    */
	   private Hashtable backupPaths;
	   /**
	    * Reset to 0 in initComponents before it is used to build the default-folder text.
	    */
	   protected static int backupCount = 0;
	   /**
	    * Both flags are read from LicenseManager in launch before initComponents runs. They are
	    * read again after a successful register or upgrade, never set directly to true.
	    */
	   private boolean registered = false;
	   private boolean upgraded = false;
	   /**
	    * Loaded in field initializers, so each MainWindow constructed, including the cached frame,
	    * loads these three dialog icons.
	    */
	   private Icon errorIcon = new ImageIcon(ResourceLoader.load("error.png"));
	   private Icon warningIcon = new ImageIcon(ResourceLoader.load("warning.png"));
	   private Icon infoIcon = new ImageIcon(ResourceLoader.load("info.png"));
	   /**
	    * Counts the backup folders whose description is not the "false" marker. Preselecting a
	    * backup in initComponents depends on it being above zero.
	    */
	   private int validBackupCount = 0;
	   /**
	    * Constructed with 100 and installed as the email field's document, so all typed email text
	    * passes through this LimitedDocument.
	    */
	   private LimitedDocument emailDocument = new LimitedDocument(100);
	   /**
	    * Created on the first Browse click and kept, so later dialogs reuse the same chooser and
	    * its settings.
	    */
	   private JFileChooser folderChooser = null;
	   /**
	    * Holds the window icons in ascending sizes. launch fills it with one of two icon sets
	    * depending on the upgrade flag.
	    */
	   List iconImages;

	   /**
	    * Builds every component and nested panel on this instance and wires them to this listener.
	    * It must run after launch has set registered, upgraded and cachedFrame, because its final
	    * step may call refreshRegistrationView, which uses all three.
	    */
	   private void initComponents() {
	      this.mainPanel = new JPanel();
	      this.mainPanel.setBorder(null);
	      this.mainPanel.setSize(650, 600);
	      this.mainPanel.setLocation(0, 0);
	      this.mainPanel.setBackground(new Color(0xF7F7F7));
	      this.recoverPanel = new JPanel();
	      this.recoverPanel.setBorder(null);
	      this.recoverPanel.setSize(350, 200);
	      this.recoverPanel.setLocation(0, 0);
	      this.recoverPanel.setBackground(new Color(0xF7F7F7));
	      // Resets the shared static count so that the default-folder text below starts from zero
	      // on each build.
	      backupCount = 0;
	      // The guard on the next line covers a null or empty result only when filling
	      // backupPaths.
	      String[] backupFolders = BackupUtils.listBackupFolders();
	      this.backupPaths = new Hashtable();
	      // Prompt entry that maps to the "OpenBackup" sentinel rather than to a real path.
	      this.backupPaths.put("Select a backup folder from your computer", "OpenBackup");
	      if(backupFolders != null && backupFolders.length > 0) {
	         String backupRoot = BackupUtils.getBackupRoot();

	         // Each folder name is stored against its full path under the backup root, joined with
	         // a slash.
	         for(String name : backupFolders) {
	            this.backupPaths.put(name, backupRoot + "/" + name);
	         }
	      }

	      // Index 0 is always this placeholder with the "OpenBackup" path. The recover handler
	      // rejects it, and the combo handler ignores it.
	      this.backupCombo = new BackupComboBox(new BackupItem[]{new BackupItem("--Select a backup--", "OpenBackup")});

	      // The description is requested twice per folder. The false form is used only to test for
	      // the "false" marker, compared without regard to case, and the true form becomes the
	      // visible item text. Only folders that pass are counted and added, so the combo indexes
	      // stop matching the folder array once any folder is skipped.
	      for(String folder : backupFolders) {
	         String info = BackupUtils.getBackupDescription(folder, false);
	         if(!info.equalsIgnoreCase("false")) {
	            ++this.validBackupCount;
	            this.backupCombo.addItem(new BackupItem(BackupUtils.getBackupDescription(folder, true), BackupUtils.getBackupRoot() + folder));
	         }
	      }

	      this.backupCombo.fitWidthToItems(true);
	      // The GroupLayout built below sets the final bounds of the combo, so this location and
	      // size only apply until the first layout pass.
	      this.backupCombo.setLocation(0, 20);
	      this.backupCombo.setSize(100, 100);
	      this.backupCombo.setFont(labelFont);
	      this.backupCombo.addActionListener(this);
	      // Image buttons take null text and three image names for their idle, hover and click
	      // states, followed by the font and the tooltip text.
	      this.recoverButton = new CustomButton(null, "recover-idle.png", "recover-over.png", "recover-click.png", labelFont, "Recover data", 1000L);
	      this.recoverButton.addActionListener(this);
	      this.exitButton = new CustomButton(null, "exit-idle.png", "exit-over.png", "exit-click.png", labelFont, "Exit application", 2000L);
	      this.exitButton.addActionListener(this);
	      this.browseButton = new CustomButton("Browse..", labelFont, "Select a folder to recover data", 2000L);
	      this.browseButton.addActionListener(this);
	      this.loaderIcon = new ImageIcon(ResourceLoader.load("loader.gif"));
	      // The loader animation stays hidden until setLoadingVisible(true). setMessage puts its
	      // text beside the animation.
	      this.loadingLabel = new JLabel("", this.loaderIcon, SwingConstants.CENTER);
	      this.loadingLabel.setBounds(100, 350, 40, 40);
	      this.loadingLabel.setVisible(false);
	      // Recreated on each build; see the field comment on messageLabel.
	      messageLabel = new MessageLabel("");
	      this.folderField = new StyledTextField(null);
	      // Read-only, so the target folder can only be set through the Browse dialog. The white
	      // background keeps it looking like the editable fields.
	      this.folderField.setEditable(false);
	      this.folderField.setBackground(Color.WHITE);
	      Font promptFont = new Font("Arial", Font.PLAIN, 14);
	      this.pleaseSelectLabel = new MessageLabel("Please select your iPhone's backup", null, promptFont, null, null, false);
	      this.recoverToLabel = new MessageLabel("Recover Data to", null, promptFont, null, null, false);
	      this.defaultFolderLabel = new MessageLabel("Default backup folder", null, null, null, null, false);
	      // The last constructor flag is true for every clickable text in this class (help, buy,
	      // upgrade link, encrypted link, support email) and false for plain captions.
	      this.helpLabel = new MessageLabel("<html><u>Need help?</u></html>", null, null, null, null, true);
	      this.helpLabel.addMouseListener(new HelpLinkListener(this));
	      // Appends the backup count to the label's own text. With backupCount 0 this reads "...
	      // has no backups", and with 3 it reads "... has 3 backups".
	      String folderText = this.defaultFolderLabel.getText();
	      String countText = folderText + " has " + (backupCount == 0 ? "no" : backupCount) + " backups";
	      this.defaultFolderLabel.setText(countText);
	      // The copy button uses the 12-point font on Windows and the 13-point label font
	      // elsewhere. It is the only control here that varies by OS.
	      if(BackupUtils.isWindows()) {
	         this.copyIdButton = new CustomButton("Copy Software Id", smallFont, "Copy the Software Id to clipboard", 1000L);
	      } else {
	         this.copyIdButton = new CustomButton("Copy Software Id", labelFont, "Copy the Software Id to clipboard", 1000L);
	      }

	      this.copyIdButton.addActionListener(this);
	      this.registerButton = new CustomButton(null, "register-idle.png", "register-over.png", "register-click.png", labelFont, "Register application", 2000L);
	      this.registerButton.addActionListener(this);
	      this.upgradeButton = new CustomButton(null, "upgrade-idle.png", "upgrade-over.png", "upgrade-click.png", labelFont, "Upgrade application", 2000L);
	      this.upgradeButton.addActionListener(this);
	      this.registerHeading = new MessageLabel("Register", null, this.headingFont, null, null, false);
	      this.registerHeading.setForeground(new Color(0x212121));
	      this.upgradeHeading = new MessageLabel("Upgrade to Total Saver", null, this.headingFont, null, null, false);
	      this.upgradeHeading.setForeground(new Color(0x212121));
	      this.emailIdLabel = new MessageLabel("Email Id");
	      this.serialKeyLabel = new MessageLabel("Serial Key");
	      this.upgradeKeyLabel = new MessageLabel("Upgrade Key");
	      this.softwareIdLabel = new MessageLabel("Software Id");
	      this.buyNowLabel = new MessageLabel("<html><u>Buy Now</u></html>", null, this.headingFont, null, null, true);
	      this.buyNowLabel.addMouseListener(new BuyNowListener(this));
	      this.upgradeLinkLabel = new MessageLabel("<html><u>Upgrade</u></html>", null, this.headingFont, null, null, true);
	      this.upgradeLinkLabel.addMouseListener(new UpgradeLinkListener(this));
	      this.encryptedLinkLabel = new MessageLabel("http://www.northwind.example/encryptedrecovery", null, labelFont, null, null, true);
	      this.encryptedLinkLabel.addMouseListener(new EncryptedRecoveryListener(this));
	      this.supportEmailLabel = new MessageLabel("support@northwind.example", null, labelFont, null, null, true);
	      this.supportEmailLabel.addMouseListener(new WebsiteLinkListener(this));
	      this.emailField = new StyledTextField(null);
	      this.emailField.addMouseListener(new FieldClickListener());
	      // Replacing the document means text typed into the email field is stored in
	      // emailDocument, so any limit it applies takes effect here.
	      this.emailField.setDocument(this.emailDocument);
	      this.upgradeEmailField = new StyledTextField(null);
	      this.upgradeEmailField.addMouseListener(new FieldClickListener());
	      this.serialField = new StyledTextField(null);
	      this.serialField.addMouseListener(new FieldClickListener());
	      this.upgradeKeyField = new StyledTextField(null);
	      this.upgradeKeyField.addMouseListener(new FieldClickListener());
	      this.softwareIdField = new StyledTextField(null);
	      // Shown read-only. The register and upgrade handlers still treat a blank value as
	      // invalid and ask the user to contact support.
	      this.softwareIdField.setText(BackupUtils.getSid());
	      this.softwareIdField.setEditable(false);
	      this.softwareIdField.setBackground(Color.WHITE);
	      this.softwareIdField.addMouseListener(new FieldClickListener());
	      this.topSeparator = new JSeparator();
	      this.topSeparator.setForeground(Color.LIGHT_GRAY);
	      this.bottomSeparator = new JSeparator();

	      // All device and category icons load in one try block. If a load throws, that icon and
	      // every one after it stay null, and the labels built from them show no image instead of
	      // stopping startup.
	      try {
	         this.iphoneIcon = new ImageIcon(ResourceLoader.load("iphone.png"));
	         this.ipodIcon = new ImageIcon(ResourceLoader.load("ipod.png"));
	         this.ipadIcon = new ImageIcon(ResourceLoader.load("ipad.png"));
	         this.contactsIcon = new ImageIcon(ResourceLoader.load("mpd-contacts.png"));
	         this.photoIcon = new ImageIcon(ResourceLoader.load("mpd-photo.png"));
	         this.videoIcon = new ImageIcon(ResourceLoader.load("mpd-video.png"));
	         this.historyIcon = new ImageIcon(ResourceLoader.load("mpd-history.png"));
	         this.textIcon = new ImageIcon(ResourceLoader.load("mpd-text.png"));
	         this.notesIcon = new ImageIcon(ResourceLoader.load("mpd-notes.png"));
	         this.voiceMemoIcon = new ImageIcon(ResourceLoader.load("mpd-voicememo.png"));
	         this.remindersIcon = new ImageIcon(ResourceLoader.load("mpd-reminders.png"));
	      } catch (Exception ignored) {
	      }

	      // Starts with the phone image. setDeviceIcon changes it once the backup's device type is
	      // known.
	      this.deviceIconLabel = new JLabel(this.iphoneIcon);
	      GroupLayout recoverLayout = new GroupLayout(this.recoverPanel);
	      this.recoverPanel.setLayout(recoverLayout);
	      // The main layout later sizes this panel from its preferred size, so this setSize is
	      // overridden once laid out.
	      this.recoverPanel.setSize(250, 350);
	      // Horizontally, the combo stretches from a preferred 264 px up to any width. Recover and
	      // exit are fixed at 100 px each, pushed to the right edge with a flexible gap of at
	      // least 35 px between them. The folder field is fixed at 182 px with Browse beside it,
	      // and the help link is indented 205 px.
	      recoverLayout.setHorizontalGroup(recoverLayout.createParallelGroup(Alignment.LEADING).addGroup(recoverLayout.createSequentialGroup().addContainerGap().addGroup(recoverLayout.createParallelGroup(Alignment.LEADING).addComponent(this.backupCombo, 0, 264, Short.MAX_VALUE).addGroup(Alignment.TRAILING, recoverLayout.createSequentialGroup().addComponent(this.recoverButton, GroupLayout.PREFERRED_SIZE, 100, GroupLayout.PREFERRED_SIZE).addPreferredGap(ComponentPlacement.RELATED, 35, Short.MAX_VALUE).addComponent(this.exitButton, GroupLayout.PREFERRED_SIZE, 100, GroupLayout.PREFERRED_SIZE)).addGroup(recoverLayout.createSequentialGroup().addComponent(this.folderField, GroupLayout.PREFERRED_SIZE, 182, GroupLayout.PREFERRED_SIZE).addPreferredGap(ComponentPlacement.RELATED).addComponent(this.browseButton)).addComponent(this.loadingLabel, GroupLayout.PREFERRED_SIZE, 250, GroupLayout.PREFERRED_SIZE).addComponent(this.pleaseSelectLabel).addComponent(this.defaultFolderLabel).addComponent(this.recoverToLabel).addComponent(messageLabel)).addContainerGap()).addGroup(recoverLayout.createSequentialGroup().addGap(205).addGroup(recoverLayout.createParallelGroup(Alignment.LEADING).addComponent(this.helpLabel))));
	      // Vertical order: prompt, combo, default-folder text, "Recover Data to", the folder
	      // field with Browse on one centred row, the message line, then the button row at a fixed
	      // 40 px height, the help link, and the 70 px loader.
	      recoverLayout.setVerticalGroup(recoverLayout.createParallelGroup(Alignment.LEADING).addGroup(Alignment.TRAILING, recoverLayout.createSequentialGroup().addGap(2, 2, 2).addComponent(this.pleaseSelectLabel).addGap(5, 5, 5).addComponent(this.backupCombo, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE).addGap(5).addComponent(this.defaultFolderLabel).addGap(18, 18, 18).addComponent(this.recoverToLabel).addGap(5, 5, 5).addPreferredGap(ComponentPlacement.UNRELATED).addGroup(recoverLayout.createParallelGroup(Alignment.CENTER).addComponent(this.browseButton, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE).addComponent(this.folderField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)).addGap(5, 5, 5).addComponent(messageLabel).addGroup(recoverLayout.createParallelGroup(Alignment.BASELINE).addComponent(this.exitButton, GroupLayout.PREFERRED_SIZE, 40, GroupLayout.PREFERRED_SIZE).addComponent(this.recoverButton, GroupLayout.PREFERRED_SIZE, 40, GroupLayout.PREFERRED_SIZE).addGap(5, 5, 5)).addGroup(recoverLayout.createParallelGroup(Alignment.BASELINE).addComponent(this.helpLabel).addGap(5, 5, 5)).addGroup(recoverLayout.createParallelGroup(Alignment.BASELINE).addGap(5, 5, 5).addComponent(this.loadingLabel, GroupLayout.PREFERRED_SIZE, 70, GroupLayout.PREFERRED_SIZE))));
	      Font captionFont = new Font("Arial", Font.BOLD, 12);
	      // Bold 12-point captions. The value labels below use the plain 12-point font and line up
	      // with them on shared baselines.
	      this.deviceLabel = new MessageLabel("Device:", null, captionFont, null, null, false);
	      this.firmwareLabel = new MessageLabel("Firmware:", null, captionFont, null, null, false);
	      this.imeiLabel = new MessageLabel("IMEI:", null, captionFont, null, null, false);
	      this.dateLabel = new MessageLabel("Date:", null, captionFont, null, null, false);
	      this.statusLabel = new MessageLabel("Status:", null, captionFont, null, null, false);
	      Font valueFont = new Font("Arial", Font.PLAIN, 12);
	      // The static value labels are recreated on each build, so any text written to earlier
	      // instances is not carried over.
	      deviceValue = new MessageLabel("", null, valueFont, null, null, false);
	      firmwareValue = new MessageLabel("", null, valueFont, null, null, false);
	      imeiValue = new MessageLabel("", null, valueFont, null, null, false);
	      dateValue = new MessageLabel("", null, valueFont, null, null, false);
	      statusValue = new MessageLabel("", null, valueFont, null, null, false);
	      Font detailsHeadingFont = new Font("Arial", Font.BOLD, 16);
	      backupDetailsHeading = new MessageLabel("Backup Details", null, detailsHeadingFont, null, null, false);
	      backupDetailsHeading.setForeground(new Color(0x212121));
	      // The category icon labels wrap the icons loaded above and show nothing for any icon
	      // that failed to load.
	      contactsIconLabel = new JLabel(this.contactsIcon);
	      textIconLabel = new JLabel(this.textIcon);
	      photoIconLabel = new JLabel(this.photoIcon);
	      videoIconLabel = new JLabel(this.videoIcon);
	      notesIconLabel = new JLabel(this.notesIcon);
	      historyIconLabel = new JLabel(this.historyIcon);
	      voiceMemoIconLabel = new JLabel(this.voiceMemoIcon);
	      remindersIconLabel = new JLabel(this.remindersIcon);
	      // Count labels use the seven-argument MessageLabel constructor, unlike the value labels,
	      // and all start empty.
	      contactsCount = new MessageLabel("", null, valueFont, null, null, false, false);
	      textCount = new MessageLabel("", null, valueFont, null, null, false, false);
	      photoCount = new MessageLabel("", null, valueFont, null, null, false, false);
	      videoCount = new MessageLabel("", null, valueFont, null, null, false, false);
	      notesCount = new MessageLabel("", null, valueFont, null, null, false, false);
	      historyCount = new MessageLabel("", null, valueFont, null, null, false, false);
	      remindersCount = new MessageLabel("", null, valueFont, null, null, false, false);
	      voiceMemoCount = new MessageLabel("", null, valueFont, null, null, false, false);
	      // Preselects index 1, the first backup that passed the description test, because index 0
	      // is the placeholder. Its path goes to BackupUtils.showBackupInfo so the details can
	      // show at once. With no valid backups the placeholder stays selected.
	      if(backupFolders != null && backupFolders.length > 0 && this.validBackupCount > 0) {
	         this.backupCombo.setSelectedIndex(1);
	         BackupItem item = (BackupItem)this.backupCombo.getItemAt(1);
	         BackupUtils.showBackupInfo(item.path);
	      }

	      // Holds the device image above a two-column block of captions and values.
	      this.detailsPanel = new JPanel();
	      this.detailsPanel.setBackground(new Color(0xF7F7F7));
	      GroupLayout detailsLayout = new GroupLayout(this.detailsPanel);
	      this.detailsPanel.setLayout(detailsLayout);
	      // The device image is indented 20 px and fixed at 139 px wide. Captions and values form
	      // two leading-aligned columns with a fixed 5 px gap between them.
	      detailsLayout.setHorizontalGroup(detailsLayout.createParallelGroup(Alignment.LEADING).addGroup(detailsLayout.createSequentialGroup().addContainerGap().addGroup(detailsLayout.createParallelGroup(Alignment.LEADING).addGroup(detailsLayout.createSequentialGroup().addGap(20).addComponent(this.deviceIconLabel, GroupLayout.PREFERRED_SIZE, 139, GroupLayout.PREFERRED_SIZE)).addGroup(detailsLayout.createSequentialGroup().addGroup(detailsLayout.createParallelGroup(Alignment.LEADING).addComponent(this.deviceLabel).addComponent(this.firmwareLabel).addComponent(this.imeiLabel).addComponent(this.dateLabel).addComponent(this.statusLabel)).addPreferredGap(ComponentPlacement.RELATED, 5, 5).addGroup(detailsLayout.createParallelGroup(Alignment.LEADING).addComponent(deviceValue).addComponent(firmwareValue).addComponent(imeiValue).addComponent(dateValue).addComponent(statusValue))))));
	      // The image takes a fixed 175 px height. Each caption/value pair shares a baseline with
	      // 1 px between rows, and the panel can grow at the bottom from a 17 px minimum.
	      detailsLayout.setVerticalGroup(detailsLayout.createParallelGroup(Alignment.LEADING).addGroup(detailsLayout.createSequentialGroup().addComponent(this.deviceIconLabel, GroupLayout.PREFERRED_SIZE, 175, GroupLayout.PREFERRED_SIZE).addPreferredGap(ComponentPlacement.UNRELATED).addGroup(detailsLayout.createParallelGroup(Alignment.BASELINE).addComponent(this.deviceLabel).addComponent(deviceValue)).addGap(1).addGroup(detailsLayout.createParallelGroup(Alignment.BASELINE).addComponent(this.firmwareLabel).addComponent(firmwareValue)).addGap(1).addGroup(detailsLayout.createParallelGroup(Alignment.BASELINE).addComponent(this.imeiLabel).addComponent(imeiValue)).addGap(1).addGroup(detailsLayout.createParallelGroup(Alignment.BASELINE).addComponent(this.dateLabel).addComponent(dateValue)).addGap(1).addGroup(detailsLayout.createParallelGroup(Alignment.BASELINE).addComponent(this.statusLabel).addComponent(statusValue)).addContainerGap(17, Short.MAX_VALUE)));
	      // Shows the backup-details heading and eight category rows under a full-width separator.
	      this.statsPanel = new JPanel();
	      this.statsPanel.setBackground(new Color(0xF7F7F7));
	      GroupLayout statsLayout = new GroupLayout(this.statsPanel);
	      this.statsPanel.setLayout(statsLayout);
	      // Two columns of icon-plus-count pairs, each with 5 px spacing, placed 150 px apart. The
	      // left column holds contacts, text, notes and reminders; the right holds photo, video,
	      // history and voice memo. The separator is fixed at 600 px wide.
	      statsLayout.setHorizontalGroup(statsLayout.createParallelGroup(Alignment.LEADING).addGroup(statsLayout.createSequentialGroup().addGap(10, 10, 10).addGroup(statsLayout.createParallelGroup(Alignment.LEADING).addComponent(backupDetailsHeading).addGroup(statsLayout.createSequentialGroup().addGroup(statsLayout.createParallelGroup(Alignment.LEADING).addGroup(statsLayout.createSequentialGroup().addComponent(contactsIconLabel).addGap(5, 5, 5).addComponent(contactsCount)).addGroup(statsLayout.createSequentialGroup().addComponent(textIconLabel).addGap(5, 5, 5).addComponent(textCount)).addGroup(statsLayout.createSequentialGroup().addComponent(notesIconLabel).addGap(5, 5, 5).addComponent(notesCount)).addGroup(statsLayout.createSequentialGroup().addComponent(remindersIconLabel).addGap(5, 5, 5).addComponent(remindersCount))).addGap(GroupLayout.PREFERRED_SIZE, 150, GroupLayout.PREFERRED_SIZE).addGroup(statsLayout.createParallelGroup(Alignment.LEADING).addGroup(statsLayout.createSequentialGroup().addComponent(photoIconLabel).addGap(5, 5, 5).addComponent(photoCount)).addGroup(statsLayout.createSequentialGroup().addComponent(videoIconLabel).addGap(5, 5, 5).addComponent(videoCount)).addGroup(statsLayout.createSequentialGroup().addComponent(historyIconLabel).addGap(5, 5, 5).addComponent(historyCount)).addGroup(statsLayout.createSequentialGroup().addComponent(voiceMemoIconLabel).addGap(5, 5, 5).addComponent(voiceMemoCount)))).addGap(GroupLayout.PREFERRED_SIZE, 50, GroupLayout.PREFERRED_SIZE))).addGroup(Alignment.LEADING, statsLayout.createSequentialGroup().addComponent(this.bottomSeparator, GroupLayout.PREFERRED_SIZE, 600, GroupLayout.PREFERRED_SIZE).addGap(10, 10, 10)));
	      // Pairs are grouped into four centre-aligned rows, each matching one left and one right
	      // category, 5 px apart below the heading.
	      statsLayout.setVerticalGroup(statsLayout.createParallelGroup(Alignment.LEADING).addGroup(statsLayout.createSequentialGroup().addComponent(this.bottomSeparator).addGap(5, 5, 5).addComponent(backupDetailsHeading).addGap(10, 10, 10).addGroup(statsLayout.createParallelGroup(Alignment.CENTER).addComponent(contactsIconLabel).addComponent(contactsCount).addComponent(photoIconLabel).addComponent(photoCount)).addGap(5, 5, 5).addGroup(statsLayout.createParallelGroup(Alignment.CENTER).addComponent(textIconLabel).addComponent(textCount).addComponent(videoIconLabel).addComponent(videoCount)).addGap(5, 5, 5).addGroup(statsLayout.createParallelGroup(Alignment.CENTER).addComponent(notesIconLabel).addComponent(notesCount).addComponent(historyIconLabel).addComponent(historyCount)).addGap(5, 5, 5).addGroup(statsLayout.createParallelGroup(Alignment.CENTER).addComponent(remindersIconLabel).addComponent(remindersCount).addComponent(voiceMemoIconLabel).addComponent(voiceMemoCount)).addContainerGap(15, Short.MAX_VALUE)));
	      // Register form shown to unlicensed users. refreshRegistrationView can later swap it for
	      // the upgrade form.
	      this.registerPanel = new JPanel();
	      this.registerPanel.setBackground(new Color(0xF7F7F7));
	      GroupLayout registerLayout = new GroupLayout(this.registerPanel);
	      this.registerPanel.setLayout(registerLayout);
	      // Label/field rows are trailing-aligned, so labels of different widths end at the same
	      // x, and fields are fixed at 255 px. The emailIdLabel, softwareIdLabel, softwareIdField,
	      // copyIdButton and topSeparator instances also appear in the upgrade layout below.
	      registerLayout.setHorizontalGroup(registerLayout.createParallelGroup(Alignment.LEADING).addGroup(registerLayout.createSequentialGroup().addGap(10).addComponent(this.registerHeading)).addGroup(registerLayout.createSequentialGroup().addContainerGap().addGroup(registerLayout.createParallelGroup(Alignment.TRAILING, false).addGroup(registerLayout.createSequentialGroup().addComponent(this.serialKeyLabel).addGap(10, 10, 10).addComponent(this.serialField, GroupLayout.PREFERRED_SIZE, 255, GroupLayout.PREFERRED_SIZE)).addGroup(registerLayout.createSequentialGroup().addComponent(this.emailIdLabel).addGap(10, 10, 10).addComponent(this.emailField, GroupLayout.PREFERRED_SIZE, 255, GroupLayout.PREFERRED_SIZE)).addGroup(registerLayout.createSequentialGroup().addComponent(this.softwareIdLabel).addGap(10, 10, 10).addGroup(registerLayout.createParallelGroup(Alignment.LEADING).addComponent(this.softwareIdField, GroupLayout.PREFERRED_SIZE, 255, GroupLayout.PREFERRED_SIZE).addComponent(this.registerButton, GroupLayout.DEFAULT_SIZE, 172, Short.MAX_VALUE)))).addGroup(registerLayout.createParallelGroup(Alignment.LEADING).addGroup(registerLayout.createSequentialGroup().addGap(10, 10, 10).addComponent(this.copyIdButton, GroupLayout.PREFERRED_SIZE, 126, GroupLayout.PREFERRED_SIZE)).addGroup(registerLayout.createSequentialGroup().addGap(48, 48, 48).addComponent(this.buyNowLabel, GroupLayout.PREFERRED_SIZE, 104, GroupLayout.PREFERRED_SIZE))).addContainerGap(35, Short.MAX_VALUE)).addGroup(registerLayout.createSequentialGroup().addComponent(this.topSeparator, GroupLayout.PREFERRED_SIZE, 600, GroupLayout.PREFERRED_SIZE).addGap(0, 0, 0)));
	      // Rows run heading and Buy Now on one baseline, then email, serial key, software id with
	      // the copy button, and finally the register button at a fixed 40 px.
	      registerLayout.setVerticalGroup(registerLayout.createParallelGroup(Alignment.LEADING).addGroup(registerLayout.createSequentialGroup().addComponent(this.topSeparator, GroupLayout.PREFERRED_SIZE, 15, GroupLayout.PREFERRED_SIZE).addGroup(registerLayout.createParallelGroup(Alignment.BASELINE).addComponent(this.registerHeading).addComponent(this.buyNowLabel)).addGap(10, 10, 10).addGroup(registerLayout.createParallelGroup(Alignment.BASELINE).addComponent(this.emailIdLabel).addComponent(this.emailField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)).addGap(8, 8, 8).addGroup(registerLayout.createParallelGroup(Alignment.BASELINE).addComponent(this.serialKeyLabel).addComponent(this.serialField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)).addGap(8, 8, 8).addGroup(registerLayout.createParallelGroup(Alignment.BASELINE).addComponent(this.softwareIdLabel).addComponent(this.softwareIdField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE).addComponent(this.copyIdButton)).addGap(5, 5, 5).addComponent(this.registerButton, 40, 40, 40)));
	      // Built at startup but only reaches the main layout when refreshRegistrationView
	      // replaces registerPanel with it.
	      this.upgradePanel = new JPanel();
	      this.upgradePanel.setBackground(new Color(0xF7F7F7));
	      GroupLayout upgradeLayout = new GroupLayout(this.upgradePanel);
	      this.upgradePanel.setLayout(upgradeLayout);
	      // Mirrors the register layout, with upgrade key and upgrade email in place of serial and
	      // email. The software-id row uses a 20 px gap here instead of 10.
	      upgradeLayout.setHorizontalGroup(upgradeLayout.createParallelGroup(Alignment.LEADING).addGroup(upgradeLayout.createSequentialGroup().addGap(10).addComponent(this.upgradeHeading)).addGroup(upgradeLayout.createSequentialGroup().addContainerGap().addGroup(upgradeLayout.createParallelGroup(Alignment.TRAILING, false).addGroup(upgradeLayout.createSequentialGroup().addComponent(this.upgradeKeyLabel).addGap(10, 10, 10).addComponent(this.upgradeKeyField, GroupLayout.PREFERRED_SIZE, 255, GroupLayout.PREFERRED_SIZE)).addGroup(upgradeLayout.createSequentialGroup().addComponent(this.emailIdLabel).addGap(10, 10, 10).addComponent(this.upgradeEmailField, GroupLayout.PREFERRED_SIZE, 255, GroupLayout.PREFERRED_SIZE)).addGroup(upgradeLayout.createSequentialGroup().addComponent(this.softwareIdLabel).addGap(20, 20, 20).addGroup(upgradeLayout.createParallelGroup(Alignment.LEADING).addComponent(this.softwareIdField, GroupLayout.PREFERRED_SIZE, 255, GroupLayout.PREFERRED_SIZE).addComponent(this.upgradeButton, GroupLayout.DEFAULT_SIZE, 172, Short.MAX_VALUE)))).addGroup(upgradeLayout.createParallelGroup(Alignment.LEADING).addGroup(upgradeLayout.createSequentialGroup().addGap(10, 10, 10).addComponent(this.copyIdButton, GroupLayout.PREFERRED_SIZE, 126, GroupLayout.PREFERRED_SIZE)).addGroup(upgradeLayout.createSequentialGroup().addGap(48, 48, 48).addComponent(this.upgradeLinkLabel, GroupLayout.PREFERRED_SIZE, 104, GroupLayout.PREFERRED_SIZE))).addContainerGap(35, Short.MAX_VALUE)).addGroup(upgradeLayout.createSequentialGroup().addComponent(this.topSeparator, GroupLayout.PREFERRED_SIZE, 600, GroupLayout.PREFERRED_SIZE).addGap(0, 0, 0)));
	      // The email row comes before the key row, as in the register form, and the upgrade
	      // button ends the column at 40 px.
	      upgradeLayout.setVerticalGroup(upgradeLayout.createParallelGroup(Alignment.LEADING).addGroup(upgradeLayout.createSequentialGroup().addComponent(this.topSeparator, GroupLayout.PREFERRED_SIZE, 15, GroupLayout.PREFERRED_SIZE).addGroup(upgradeLayout.createParallelGroup(Alignment.BASELINE).addComponent(this.upgradeHeading).addComponent(this.upgradeLinkLabel)).addGap(10, 10, 10).addGroup(upgradeLayout.createParallelGroup(Alignment.BASELINE).addComponent(this.emailIdLabel).addComponent(this.upgradeEmailField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)).addGap(8, 8, 8).addGroup(upgradeLayout.createParallelGroup(Alignment.BASELINE).addComponent(this.upgradeKeyLabel).addComponent(this.upgradeKeyField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)).addGap(8, 8, 8).addGroup(upgradeLayout.createParallelGroup(Alignment.BASELINE).addComponent(this.softwareIdLabel).addComponent(this.softwareIdField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE).addComponent(this.copyIdButton)).addGap(5, 5, 5).addComponent(this.upgradeButton, 40, 40, 40)));
	      // The main panel stacks the recover and details panels side by side, then the stats
	      // panel, then the register panel, each starting after a 5 px indent.
	      this.mainLayout = new GroupLayout(this.mainPanel);
	      this.mainPanel.setLayout(this.mainLayout);
	      // The details panel is fixed at 200 px wide. The stats and register panels are fixed at
	      // 505 px, matching the frame width set in launch.
	      this.mainLayout.setHorizontalGroup(this.mainLayout.createParallelGroup(Alignment.LEADING).addGroup(this.mainLayout.createSequentialGroup().addGap(5).addGroup(this.mainLayout.createParallelGroup(Alignment.LEADING).addGroup(this.mainLayout.createSequentialGroup().addComponent(this.recoverPanel, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE).addGap(10, 10, 10).addComponent(this.detailsPanel, GroupLayout.PREFERRED_SIZE, 200, GroupLayout.PREFERRED_SIZE)).addGroup(this.mainLayout.createSequentialGroup().addComponent(this.statsPanel, GroupLayout.PREFERRED_SIZE, 505, GroupLayout.PREFERRED_SIZE).addContainerGap()).addGroup(this.mainLayout.createSequentialGroup().addComponent(this.registerPanel, GroupLayout.PREFERRED_SIZE, 505, GroupLayout.PREFERRED_SIZE).addContainerGap(30, Short.MAX_VALUE)))));
	      // The register panel's preferred height of 300 is the part the smaller 430 px frame
	      // height cuts off once both licenses are present.
	      this.mainLayout.setVerticalGroup(this.mainLayout.createParallelGroup(Alignment.LEADING).addGroup(this.mainLayout.createSequentialGroup().addGap(5).addGroup(this.mainLayout.createParallelGroup(Alignment.LEADING).addComponent(this.recoverPanel, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE).addComponent(this.detailsPanel, GroupLayout.DEFAULT_SIZE, 250, Short.MAX_VALUE)).addGap(2).addComponent(this.statsPanel, GroupLayout.DEFAULT_SIZE, 200, Short.MAX_VALUE).addComponent(this.registerPanel, GroupLayout.DEFAULT_SIZE, 300, Short.MAX_VALUE).addContainerGap()));
	      // Licensed users see the upgrade form, or the reduced view, from the start, because
	      // launch reads the flags before calling this method.
	      if(this.registered) {
	         this.refreshRegistrationView();
	      }

	   }

	   /**
	    * Wraps the text in HTML with a leading line break and two non-breaking spaces so it sits
	    * below and indented within the loader label. The message is inserted as raw HTML.
	    */
	   protected final void setMessage(String message) {
	      this.loadingLabel.setText("<html><br/>&nbsp;&nbsp;" + message + "</html>");
	   }

	   /**
	    * Shows or hides the loader label, including any text set by setMessage.
	    */
	   protected final void setLoadingVisible(boolean visible) {
	      this.loadingLabel.setVisible(visible);
	   }

	   /**
	    * The instance created here holds the components; launch shows a different, cached
	    * instance.
	    */
	   public static void main(String[] args) {
	      new MainWindow().launch();
	   }

	   /**
	    * Order matters here: the look and feel is set before any component is built, the license
	    * flags before initComponents, and initComponents before the main panel is added and the
	    * frame is shown.
	    */
	   protected final void launch() {
	      // the shown window is a separate cached instance; the components are built on this one
	      MainWindow frame = this.getFrame();

	      try {
	         // Any failure to apply the system look and feel stops startup with an unchecked
	         // exception.
	         UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
	      } catch (Exception e) {
	         throw new RuntimeException("Unable to configure User Interface.", e);
	      }

	      // Turns off the bold default fonts of the Metal look and feel, in case that is the look
	      // and feel in use.
	      UIManager.put("swing.boldMetal", Boolean.FALSE);
	      // These two setup calls run before the software-id and license queries that follow.
	      LicenseManager.initStoragePaths();
	      BackupUtils.useMacSidPath();
	      // Subject and body are URL-encoded, with %20 for spaces and %0D%0A for line breaks, and
	      // the software id is appended at the end of the body.
	      this.mailtoUrl = "mailto:support@northwind.example?subject=Registration%20Unsuccessful&body=Hi,%0D%0A%0D%0AI%20have%20been%20unable%20to%20register%20the%20Photo%20Saver%20software.%0D%0ASoftware%20Id:%20" + BackupUtils.getSid();
	      this.registered = LicenseManager.hasLicense();
	      this.upgraded = LicenseManager.hasUpgrade();
	      // Sets a null layout on the frame's content pane, so the main panel keeps the 0,0
	      // location and 650 x 600 size set in initComponents.
	      frame.setLayout(null);

	      try {
	         // Picks the window icon set by edition. The sizes run from 16 to 256 px so the
	         // platform can choose the best fit. Any load failure is swallowed and leaves the
	         // default icon.
	         if(!this.upgraded) {
	            this.iconImages = new ArrayList();
	            this.iconImages.add(ResourceLoader.load("photosaver16x16.png"));
	            this.iconImages.add(ResourceLoader.load("photosaver32x32.png"));
	            this.iconImages.add(ResourceLoader.load("photosaver64x64.png"));
	            this.iconImages.add(ResourceLoader.load("photosaver128x128.png"));
	            this.iconImages.add(ResourceLoader.load("photosaver256x256.png"));
	            frame.setIconImages(this.iconImages);
	         } else {
	            this.iconImages = new ArrayList();
	            this.iconImages.add(ResourceLoader.load("totalsaver16x16.png"));
	            this.iconImages.add(ResourceLoader.load("totalsaver32x32.png"));
	            this.iconImages.add(ResourceLoader.load("totalsaver64x64.png"));
	            this.iconImages.add(ResourceLoader.load("totalsaver128x128.png"));
	            this.iconImages.add(ResourceLoader.load("totalsaver256x256.png"));
	            frame.setIconImages(this.iconImages);
	         }
	      } catch (Exception ignored) {
	      }

	      // When fully licensed, the height drops to 430 px so the register area below the stats
	      // panel is cut off. Otherwise it is 620 px.
	      if(this.registered && this.upgraded) {
	         frame.setBounds(0, 0, 515, 430);
	      } else {
	         frame.setBounds(0, 0, 515, 620);
	      }

	      frame.setResizable(false);

	      // EXIT_ON_CLOSE throws a SecurityException when a security manager forbids exiting. In
	      // that case closing falls back to disposing the window.
	      try {
	         frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
	      } catch (Exception e) {
	         frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
	      }

	      // The title marks unregistered use. refreshRegistrationView changes it again after a
	      // later register or upgrade.
	      if(!this.registered) {
	         frame.setTitle("Northwind Labs - Photo Saver (Unregistered) v10");
	      } else {
	         frame.setTitle("Northwind Labs - Photo Saver v10");
	      }

	      frame.getContentPane().setBackground(Color.WHITE);
	      // Builds the components on this instance, while the frame configured above is the
	      // separate cached one.
	      this.initComponents();
	      frame.add(this.mainPanel);
	      Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
	      // Centres the frame using integer halves. On a 1920 x 1080 screen with a 515 x 620
	      // frame, this gives x = 960 - 257 = 703 and y = 540 - 310 = 230.
	      frame.setLocation(screenSize.width / 2 - frame.getSize().width / 2, screenSize.height / 2 - frame.getSize().height / 2);
	      frame.setVisible(true);
	   }

	   /**
	    * Creates the cached frame on first call and returns the same instance after that.
	    */
	   private MainWindow getFrame() {
	      if(this.cachedFrame == null) {
	         this.cachedFrame = new MainWindow();
	      }

	      return this.cachedFrame;
	   }

	   /**
	    * Finds the triggering component by reference comparison with each field. Sources that
	    * match none of the fields are ignored.
	    */
	   @Override
	   public final void actionPerformed(ActionEvent event) {
	      if(event.getSource() == this.exitButton) {
	         // Hides and disposes the visible cached frame before ending the whole JVM with status
	         // 0.
	         MainWindow frame = this.getFrame();
	         frame.setVisible(false);
	         frame.dispose();
	         System.exit(0);
	      } else if(event.getSource() == this.browseButton) {
	         // The chooser is configured only once: single directory selection, no "All files"
	         // filter, and hidden folders shown.
	         if(this.folderChooser == null) {
	            this.folderChooser = new IconFileChooser(this);
	            this.folderChooser.setDialogTitle("Choose directory");
	            this.folderChooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
	            this.folderChooser.setAcceptAllFileFilterUsed(false);
	            this.folderChooser.setFileHidingEnabled(false);
	            this.folderChooser.setMultiSelectionEnabled(false);
	         }

	         File selectedFile;
	         // Only an approved selection counts. Cancel or closing the dialog leaves the folder
	         // field unchanged.
	         if(this.folderChooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
	            selectedFile = this.folderChooser.getSelectedFile();
	         } else {
	            selectedFile = null;
	         }

	         if(selectedFile != null) {
	            this.folderField.setText(selectedFile.getPath());
	         }
	      } else if(event.getSource() == this.copyIdButton) {
	         String softwareId = this.softwareIdField.getText();
	         // The StringSelection serves both as the clipboard content and as its owner.
	         StringSelection selection = new StringSelection(softwareId);
	         Toolkit.getDefaultToolkit().getSystemClipboard().setContents(selection, selection);
	      } else if(event.getSource() == this.registerButton) {
	         // Highlights from an earlier failed attempt are cleared first, so only the field that
	         // fails this time is marked.
	         this.emailField.setBackground(Color.WHITE);
	         this.serialField.setBackground(Color.WHITE);
	         this.softwareIdField.setBackground(Color.WHITE);
	         this.emailIdLabel.setForeground(Color.BLACK);
	         this.serialKeyLabel.setForeground(Color.BLACK);
	         this.softwareIdLabel.setForeground(Color.BLACK);
	         // Fields are checked in order: email, serial key, software id. The first blank one is
	         // tinted pale yellow, its label turns red, a warning is shown, and nothing is
	         // submitted.
	         if(InputValidator.isBlank(this.emailField.getText())) {
	            this.emailField.setBackground(new Color(0xFFF9DD));
	            this.emailIdLabel.setForeground(Color.RED);
	            JOptionPane.showMessageDialog(this, "Please enter your email address", "Northwind Labs - Registration", JOptionPane.WARNING_MESSAGE, this.warningIcon);
	         } else if(InputValidator.isBlank(this.serialField.getText())) {
	            this.serialField.setBackground(new Color(0xFFF9DD));
	            this.serialKeyLabel.setForeground(Color.RED);
	            JOptionPane.showMessageDialog(this, "Please enter the Serial Key", "Northwind Labs - Registration", JOptionPane.WARNING_MESSAGE, this.warningIcon);
	         } else if(InputValidator.isBlank(this.softwareIdField.getText())) {
	            this.softwareIdField.setBackground(new Color(0xFFF9DD));
	            this.softwareIdLabel.setForeground(Color.RED);
	            JOptionPane.showMessageDialog(this, "<html>The software Id seems to be invalid.<br/>Please contact support@northwind.example</html>", "Northwind Labs - Registration", JOptionPane.WARNING_MESSAGE, this.warningIcon);
	         } else {
	            // Email and serial key pass through BackupUtils.escapeJavaText before activation.
	            // The software id is not sent by this call.
	            boolean activated = LicenseManager.activateLicense(BackupUtils.escapeJavaText(this.emailField.getText()), BackupUtils.escapeJavaText(this.serialField.getText()));
	            if(!activated) {
	               // A one-column grid stacks the message above the clickable support-email label.
	               JPanel panel = new JPanel(new GridLayout(0, 1));
	               panel.add(new JLabel("<html>Registration unsuccessful.<br/>Click the link below to send us an email</html>"));
	               panel.add(this.supportEmailLabel);
	               JOptionPane.showMessageDialog(this, panel, "Northwind Labs - Registration", JOptionPane.PLAIN_MESSAGE, this.errorIcon);
	            } else {
	               // The registered flag is re-read from LicenseManager after a successful
	               // activation rather than set to true, and the licensee is copied into the
	               // upgrade email field before the form is swapped.
	               this.registered = LicenseManager.hasLicense();
	               this.upgradeEmailField.setText(LicenseManager.getLicensee());
	               this.refreshRegistrationView();
	               JOptionPane.showMessageDialog(this, "Registration successful", "Northwind Labs - Registration", JOptionPane.INFORMATION_MESSAGE, this.infoIcon);
	            }
	         }
	      } else if(event.getSource() == this.upgradeButton) {
	         // Same reset-then-validate pattern as registration, applied to the upgrade fields.
	         // The software id field is shared with the register form.
	         this.upgradeEmailField.setBackground(Color.WHITE);
	         this.upgradeKeyField.setBackground(Color.WHITE);
	         this.softwareIdField.setBackground(Color.WHITE);
	         this.upgradeKeyLabel.setForeground(Color.BLACK);
	         this.emailIdLabel.setForeground(Color.BLACK);
	         this.softwareIdLabel.setForeground(Color.BLACK);
	         // Checks upgrade email, then upgrade key, then software id, stopping at the first
	         // blank one.
	         if(InputValidator.isBlank(this.upgradeEmailField.getText())) {
	            this.upgradeEmailField.setBackground(new Color(0xFFF9DD));
	            this.emailIdLabel.setForeground(Color.RED);
	            JOptionPane.showMessageDialog(this, "Please enter your email address", "Northwind Labs - Upgrade", JOptionPane.WARNING_MESSAGE, this.warningIcon);
	         } else if(InputValidator.isBlank(this.upgradeKeyField.getText())) {
	            this.upgradeKeyField.setBackground(new Color(0xFFF9DD));
	            this.upgradeKeyLabel.setForeground(Color.RED);
	            JOptionPane.showMessageDialog(this, "Please enter the Upgrade Key", "Northwind Labs - Upgrade", JOptionPane.WARNING_MESSAGE, this.warningIcon);
	         } else if(InputValidator.isBlank(this.softwareIdField.getText())) {
	            this.softwareIdField.setBackground(new Color(0xFFF9DD));
	            this.softwareIdLabel.setForeground(Color.RED);
	            JOptionPane.showMessageDialog(this, "<html>The software Id seems to be invalid.<br/>Please contact support@northwind.example</html>", "Northwind Labs - Registration", JOptionPane.WARNING_MESSAGE, this.warningIcon);
	         } else {
	            // Unlike registration, the raw field text is passed here without escaping.
	            boolean upgradedNow = LicenseManager.activateUpgrade(this.upgradeEmailField.getText(), this.upgradeKeyField.getText());
	            if(!upgradedNow) {
	               JPanel panel = new JPanel(new GridLayout(0, 1));
	               panel.add(new JLabel("<html>Upgrade unsuccessful.<br/>Please send us an email at </html>"));
	               panel.add(this.supportEmailLabel);
	               JOptionPane.showMessageDialog(this, panel, "Northwind Labs - Upgrade", JOptionPane.PLAIN_MESSAGE, this.errorIcon);
	            } else {
	               // Both flags are re-read after a successful upgrade, so refreshRegistrationView
	               // takes its fully licensed path.
	               this.registered = LicenseManager.hasLicense();
	               this.upgraded = LicenseManager.hasUpgrade();
	               this.refreshRegistrationView();
	               JOptionPane.showMessageDialog(this, "Upgrade successful", "Northwind Labs - Upgrade", JOptionPane.INFORMATION_MESSAGE, this.infoIcon);
	            }
	         }
	      } else if(event.getSource() == this.backupCombo) {
	         // Picking the placeholder does nothing. Any other item shows its details and starts a
	         // RecoveryTask on a new thread, so the event-dispatch thread is not blocked.
	         BackupItem selected = (BackupItem)this.backupCombo.getSelectedItem();
	         String backupPath = selected.path;
	         if(!backupPath.equalsIgnoreCase("OpenBackup")) {
	            BackupUtils.showBackupInfo(backupPath);
	            RecoveryTask task = new RecoveryTask(backupPath, this);
	            (new Thread(task)).start();
	         }
	      } else if(event.getSource() == this.recoverButton) {
	         // Clears earlier highlights before checking again, as the form handlers do.
	         this.folderField.setBackground(Color.WHITE);
	         this.recoverToLabel.setForeground(Color.BLACK);
	         this.pleaseSelectLabel.setForeground(Color.BLACK);
	         BackupItem selected = (BackupItem)this.backupCombo.getSelectedItem();
	         String backupPath = selected.path;
	         // Checks run in order: no backup chosen, a chosen backup without an Info.plist (both
	         // give the same "select a backup" warning), an empty target, and a target that is
	         // missing or not a directory.
	         if(backupPath.equalsIgnoreCase("OpenBackup")) {
	            this.pleaseSelectLabel.setForeground(Color.RED);
	            JOptionPane.showMessageDialog(this, "Please select a backup", "Northwind Labs - Recovery", JOptionPane.WARNING_MESSAGE, this.warningIcon);
	         } else if(!BackupUtils.hasInfoPlist(backupPath)) {
	            this.pleaseSelectLabel.setForeground(Color.RED);
	            JOptionPane.showMessageDialog(this, "Please select a backup", "Northwind Labs - Recovery", JOptionPane.WARNING_MESSAGE, this.warningIcon);
	         } else if(this.folderField.getText().isEmpty()) {
	            this.folderField.setBackground(new Color(0xFFF9DD));
	            this.recoverToLabel.setForeground(Color.RED);
	            JOptionPane.showMessageDialog(this, "Please select a folder to extract the data to", "Northwind Labs - Recovery", JOptionPane.WARNING_MESSAGE, this.warningIcon);
	         } else {
	            // The folder field is read-only and filled from the chooser, but the folder may
	            // have been removed since it was picked, so the path is checked again here.
	            File targetDir = new File(this.folderField.getText());
	            if(!targetDir.exists() || !targetDir.isDirectory()) {
	               this.folderField.setBackground(new Color(0xFFF9DD));
	               this.recoverToLabel.setForeground(Color.RED);
	               JOptionPane.showMessageDialog(this, "Please select a folder to extract the data to", "Northwind Labs - Recovery", JOptionPane.WARNING_MESSAGE, this.warningIcon);
	            } else {
	               // Recover and Browse are disabled before the worker starts, so a second run
	               // cannot begin and the target cannot change during this one.
	               this.recoverButton.setEnabled(false);
	               this.browseButton.setEnabled(false);
	               // The recovery gets the unregistered state as the negation of registered, plus
	               // the upgrade flag and this window. It runs on a new thread.
	               PhoneDataRecovery recovery = new PhoneDataRecovery(backupPath, this.folderField.getText(), !this.registered, this.upgraded, this);
	               (new Thread(recovery)).start();
	            }
	         }
	      }

	   }

	   /**
	    * Uses the same one-column message-and-link panel as the failure dialogs, with the warning
	    * icon.
	    */
	   protected final void showEncryptedDialog() {
	      JPanel panel = new JPanel(new GridLayout(0, 1));
	      panel.add(new JLabel("<html>This iPhone's backup is encrypted.<br/>Take a look at encrypted services by following the link below</html>"));
	      panel.add(this.encryptedLinkLabel);
	      JOptionPane.showMessageDialog(this, panel, "Northwind Labs - Encrypted Backup", JOptionPane.PLAIN_MESSAGE, this.warningIcon);
	   }

	   /**
	    * Only acts when registered. Unregistered state leaves the window as it is.
	    */
	   private void refreshRegistrationView() {
	      if(this.registered) {
	         // Registered without the upgrade: the title loses the unregistered mark and the
	         // register panel is replaced by the upgrade panel. GroupLayout.replace throws if the
	         // register panel is no longer managed, for example on a repeated call, and that
	         // exception is swallowed.
	         if(!this.upgraded) {
	            try {
	               this.cachedFrame.setTitle("Northwind Labs - Photo Saver v10");
	               this.mainLayout.replace(this.registerPanel, this.upgradePanel);
	            } catch (Exception ignored) {
	            }
	         } else {
	            // Fully licensed: the window shrinks to 430 px high and is centred again with the
	            // same arithmetic as launch. The register fields and buttons are then hidden and
	            // disabled so they cannot be used.
	            this.cachedFrame.setTitle("Northwind Labs - Total Saver (upgraded) v10");
	            this.cachedFrame.setBounds(0, 0, 515, 430);
	            Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
	            this.cachedFrame.setLocation(screenSize.width / 2 - this.cachedFrame.getSize().width / 2, screenSize.height / 2 - this.cachedFrame.getSize().height / 2);

	            this.emailField.setVisible(false);
	            this.emailField.setEnabled(false);
	            this.emailField.setEditable(false);
	            this.serialField.setVisible(false);
	            this.serialField.setEnabled(false);
	            this.serialField.setEditable(false);
	            this.softwareIdField.setVisible(false);
	            this.softwareIdField.setEnabled(false);
	            this.softwareIdField.setEditable(false);
	            this.copyIdButton.setEnabled(false);
	            this.copyIdButton.setVisible(false);
	            this.registerButton.setEnabled(false);
	            this.registerButton.setVisible(false);
	         }
	      }

	   }

	   /**
	    * The unregistered flag is negated to pass the registered state. On Windows the path is
	    * prefixed with "Explorer.exe " to form a command string; on other systems it is passed
	    * unchanged. The dialog is parented to the visible cached frame.
	    */
	   protected final void showBackupDialog(String path, boolean unregistered, boolean upgradedFlag, boolean succeeded) {
	      String target = path;
	      if(BackupUtils.isWindows()) {
	         target = "Explorer.exe " + path;
	      }

	      new ResultDialog(this.getFrame(), target, !unregistered, upgradedFlag, succeeded).setVisible(true);
	   }

	   /**
	    * Matches the type without regard to case. Any unrecognised type falls back to the phone
	    * image. deviceType must not be null.
	    */
	   protected final void setDeviceIcon(String deviceType) {
	      if(deviceType.equalsIgnoreCase("iphone")) {
	         this.deviceIconLabel.setIcon(this.iphoneIcon);
	      } else if(deviceType.equalsIgnoreCase("ipod")) {
	         this.deviceIconLabel.setIcon(this.ipodIcon);
	      } else if(deviceType.equalsIgnoreCase("ipad")) {
	         this.deviceIconLabel.setIcon(this.ipadIcon);
	      } else {
	         this.deviceIconLabel.setIcon(this.iphoneIcon);
	      }

	   }
}
