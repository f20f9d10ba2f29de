/*
 * Runs a modal editor for a playlist's printable setlist. The left tabs edit a saved show (title,
 * date, divider, hidden songs) and a layout profile (logo, font, sizes, row style, columns), and
 * the right pane shows the rendered pages as images. Edits to the tracked controls reach
 * changed(), which compares the current State with a baseline snapshot to drive the save indicator
 * and restarts a 160 ms pause that re-renders the preview. The loading flag is raised while stored
 * values are pushed into controls, so those updates are not taken as user edits and do not open
 * confirm prompts. Saving writes the show and profile together, then reloads both lists and resets
 * the baseline; printing and PDF export save and re-render first.
 */
package com.js.usongmanage.setlist;

import com.js.base.utool.project.uToolPlaylist;
import com.js.usongmanage.editor.EditorDialogs;
import com.js.usongmanage.library.LibraryIcons;

import java.awt.GraphicsEnvironment;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import javafx.animation.PauseTransition;
import javafx.beans.binding.Bindings;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.print.PageOrientation;
import javafx.print.Paper;
import javafx.print.Printer;
import javafx.print.PrinterJob;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Spinner;
import javafx.scene.control.SplitPane;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;
import javafx.scene.control.cell.CheckBoxListCell;
import javafx.scene.image.ImageView;
import javafx.scene.image.PixelFormat;
import javafx.scene.image.WritableImage;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.shape.Circle;
import javafx.stage.FileChooser;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.Window;
import javafx.stage.WindowEvent;
import javafx.util.Duration;

public final class SetlistDialog {
	/**
	 * songs holds one entry per playlist entry, in playlist order, each with a key that is unique
	 * even when a song repeats.
	 */
	private final SetlistLibrary library; private final Path playlistFile; private final String playlistName; private final List<SetlistPages.Song> songs;
	/**
	 * fields is replaced after library properties are edited, so lookups through findField always
	 * read the current list.
	 */
	private List<SetlistLibrary.Field> fields; private final Stage stage = new Stage();
	private final ComboBox<SetlistLibrary.Show> shows = new ComboBox<>(); private final ComboBox<SetlistLibrary.Profile> profiles = new ComboBox<>();
	private final TextField showTitle = new TextField(); private final DatePicker date = new DatePicker(); private final CheckBox remoteDefault = new CheckBox("Default show in uRemoteManage");
	private final CheckBox remoteDefaultProfile = new CheckBox("Default layout profile in uRemoteManage");
	/**
	 * The divider's first item is the "No divider" entry with an empty key, and loadShow falls
	 * back to it; excludedSongs holds the occurrence keys of unchecked songs.
	 */
	private final ComboBox<Divider> divider = new ComboBox<>(); private final Set<String> excludedSongs = new HashSet<>();
	/**
	 * Maps each song key to the property behind its checkbox cell; loadShow sets these, and their
	 * listeners update excludedSongs unless loading is set.
	 */
	private final HashMap<String, BooleanProperty> songVisibility = new HashMap<>();
	/**
	 * activeProfile supplies the id and name of the profile being edited, while the layout
	 * controls hold its edited values; profile() combines the two.
	 */
	private final Label editingProfile = new Label(); private SetlistLibrary.Profile activeProfile;
	private final ComboBox<String> font = new ComboBox<>(); private final Spinner<Integer> size = new Spinner<>(10, 42, 21), spacing = new Spinner<>(0, 40, 12), margin = new Spinner<>(20, 80, 42);
	private final ComboBox<SetlistLibrary.RowStyle> rowStyle = new ComboBox<>(); private final CheckBox lines = new CheckBox("Lines between songs"), start = new CheckBox("Show start mode");
	/**
	 * logo keeps the selected logo id apart from the combo, because setLogo can store an id that
	 * matches no listed logo while loading is set.
	 */
	private final ComboBox<SetlistLibrary.Logo> logos = new ComboBox<>(); private String logo = ""; private final ListView<SetlistLibrary.Column> columns = new ListView<>();
	private final ComboBox<SetlistLibrary.Field> available = new ComboBox<>(); private final ComboBox<SetlistLibrary.Field> titleSuffix = new ComboBox<>(); private final VBox preview = new VBox(14);
	private final Label status = new Label(); private final List<uToolPlaylist.uToolPlaylistSong> projectEntries; private final Label saveStatus = new Label(); private final Circle light = new Circle(4); private final Button discard = new Button();
	/**
	 * baseline is the show and profile as last loaded or saved, loading mutes listeners during
	 * programmatic fills, and propertiesChanged records that library properties were edited.
	 */
	private final Button print = new Button("Print…", LibraryIcons.action("Print")); private State baseline; private boolean loading, propertiesChanged; private final Button savePdf = new Button("Save PDF…"); private final PauseTransition refresh = new PauseTransition(Duration.millis(160));
	/**
	 * The last rendered page images; the list is empty after a failed render, which disables
	 * printing and PDF export.
	 */
	private List<BufferedImage> pages = List.of();

	/**
	 * Same as the full overload but without a callback for when the window closes.
	 */
	public static void show(Window owner, Path libraryPath, Path file, String name, List<uToolPlaylist.uToolPlaylistSong> entries, Runnable onPropertiesChanged) {
		show(owner, libraryPath, file, name, entries, onPropertiesChanged, () -> {});
	}
	public static void show(Window owner, Path libraryPath, Path file, String name, List<uToolPlaylist.uToolPlaylistSong> entries, Runnable onPropertiesChanged, Runnable onClosed) {
		// Failures while opening the library or building the dialog are shown as an error over the
		// owner and are not passed to the caller.
		try { new SetlistDialog(owner, new SetlistLibrary(libraryPath), file, name, List.copyOf(entries), onPropertiesChanged, onClosed); }
		catch (IOException | RuntimeException ex) { SongPropertiesDialog.error(owner, ex); }
	}

	private SetlistDialog(Window owner, SetlistLibrary library, Path playlistFile, String playlistName, List<uToolPlaylist.uToolPlaylistSong> entries, Runnable onPropertiesChanged, Runnable onClosed) throws IOException {
		// A blank playlist name becomes "Setlist", which is used in the window title, the header
		// and default output names.
		this.library = library; this.projectEntries = entries; this.playlistFile = playlistFile; this.playlistName = playlistName.isBlank() ? "Setlist" : playlistName; var occurrences = new HashMap<String, Integer>();
		// Repeated songs get a numbered key so each playlist entry stays distinct
		this.songs = entries.stream().map(p -> { var uToolProject = p.project; String filename = uToolProject == null ? null : uToolProject.getFileName();
			Path path = filename == null || filename.isBlank() ? null : Path.of(filename); String songTitle = uToolProject == null || uToolProject.getSongName() == null ? "Unavailable song" : uToolProject.getSongName();
			// Falls back to the title when songKey gives an empty key, then counts occurrences: a
			// song listed twice under key k gets k#1 and k#2, so hiding or dividing on one leaves
			// the other alone.
			String key = library.songKey(path); if (key.isEmpty()) key = songTitle; int occurrence = occurrences.merge(key, 1, Integer::sum);
			// The start flag is true only for entries whose start mode waits for a button press.
			return new SetlistPages.Song(songTitle, path, p.startMode == uToolPlaylist.START_MODE.WAIT_FOR_BUTTON_PRESS, key + "#" + occurrence); }).toList();
		// fields must be read before the forms are built, because configureColumns fills the
		// property choices from it.
		fields = library.fields(); stage.initOwner(owner); stage.initModality(Modality.WINDOW_MODAL); stage.setTitle("Setlist · " + this.playlistName);
		var title = new Label(this.playlistName); title.getStyleClass().add("library-title"); var header = new VBox(4, title, new Label("Setlist")); header.setPadding(new Insets(15, 19, 10, 19));
		// Building the layout tab loads the default profile, so activeProfile is set before
		// anything calls state().
		var tabs = new TabPane(new Tab("Show", form(showForm())), new Tab("Layout", form(layoutForm()))); tabs.getStyleClass().add("themed-tabs"); tabs.setTabClosingPolicy(TabPane.TabClosingPolicy.UNAVAILABLE); tabs.setMinWidth(355);
		preview.setPadding(new Insets(16)); preview.setAlignment(Pos.TOP_CENTER); var scroll = new ScrollPane(preview); scroll.setFitToWidth(true); scroll.setMinWidth(300);
		var split = new SplitPane(tabs, scroll); split.setDividerPositions(.37);
		// Save runs persist through write, so an IO or runtime failure appears as an error dialog
		// instead of escaping the handler.
		var ok = new Button("Save", LibraryIcons.action("Save")); ok.setDefaultButton(true); ok.setOnAction(e -> write(this::persist)); discard.setOnAction(e -> { if (canDiscard()) stage.close(); });
		// Consuming the close request keeps the window open when the user declines to discard
		// unsaved edits.
		stage.setOnCloseRequest(e -> { if (!canDiscard()) e.consume(); }); savePdf.setOnAction(e -> export()); print.setOnAction(e -> print()); status.setWrapText(true);
		status.setMaxWidth(Double.MAX_VALUE); HBox.setHgrow(status, Priority.ALWAYS); var indicator = new HBox(6, light, saveStatus); indicator.setAlignment(Pos.CENTER_LEFT);
		var footer = new HBox(10, indicator, status, print, savePdf, discard, ok); footer.setAlignment(Pos.CENTER_LEFT); footer.setPadding(new Insets(12, 18, 12, 18)); footer.getStyleClass().add("status-bar");
		// The dialog takes the owner's stylesheets so the themed style classes used below resolve
		// the same way.
		var root = new BorderPane(split, header, null, footer, null); var scene = new Scene(root, 1040, 780); scene.getStylesheets().setAll(owner.getScene().getStylesheets()); stage.setScene(scene); stage.setMinWidth(760); stage.setMinHeight(530);
		refresh.setOnFinished(e -> render());
		// Every tracked editing control and the column list route changes to changed(); the logo
		// combo and the song checkboxes call it from their own listeners.
		for (var changed : List.of(showTitle.textProperty(), date.valueProperty(), divider.valueProperty(), remoteDefault.selectedProperty(), remoteDefaultProfile.selectedProperty(), font.valueProperty(), size.valueProperty(), spacing.valueProperty(), margin.valueProperty(), rowStyle.valueProperty(), lines.selectedProperty(), start.selectedProperty(), titleSuffix.valueProperty(), columns.getItems())) changed.addListener(o -> changed());
		// Stops a pending refresh so no render runs after hiding; the property callback runs only
		// if library properties were edited here.
		stage.setOnHidden(e -> { refresh.stop(); if (propertiesChanged) onPropertiesChanged.run(); });
		// Selecting the last saved show fires the shows listener, which loads it; with no saved
		// shows the fields are reset for a new show. The baseline is then taken from whatever was
		// loaded.
		var initialShow = shows.getItems().isEmpty() ? null : shows.getItems().getLast(); if (initialShow != null) shows.setValue(initialShow); else loadShow(null); baseline = state(); changed();
		// changed() above started the refresh pause, so it is stopped and the preview is rendered
		// right away instead of 160 ms later.
		stage.addEventHandler(WindowEvent.WINDOW_HIDDEN, hidden -> onClosed.run()); stage.show(); refresh.stop(); render();
		// Page images are scaled to the viewport width whenever it changes; the check below covers
		// a viewport already laid out.
		scroll.viewportBoundsProperty().addListener((o, old, b) -> resizePreview(b.getWidth()));
		if (scroll.getViewportBounds().getWidth() > 0) resizePreview(scroll.getViewportBounds().getWidth());
	}

	private Node showForm() throws IOException {
		// Lists the shows saved for this playlist file; the constructor later selects the last of
		// them.
		shows.getItems().setAll(library.shows(playlistFile)); shows.setPromptText("New show"); shows.setMaxWidth(Double.MAX_VALUE);
		// On a user selection, the edits are compared with the show that was selected before. If
		// the user keeps them, the selection is reverted, and that nested change is ignored
		// because loading is still set.
		shows.valueProperty().addListener((o, old, value) -> { if (!loading) { loading = true; try { if (!canDiscard(old)) shows.setValue(old); else { loadShow(value); baseline = state(); } } finally { loading = false; } changed(); } });
		// New clears the show and reloads the profile from the combo's stored value, so unsaved
		// layout edits are dropped along with the show edits.
		var add = new Button("New"); add.setOnAction(e -> { if (!canDiscard()) return; loading = true; try { shows.setValue(null); loadShow(null); var p = profiles.getValue(); if (p != null) loadProfile(p); baseline = state(); } finally { loading = false; } changed(); });
		var showRow = new HBox(8, shows, add); HBox.setHgrow(shows, Priority.ALWAYS);
		// The date field is not editable, so a date can only come from the picker or be removed
		// with Clear.
		showTitle.setPromptText(playlistName); date.setMaxWidth(Double.MAX_VALUE); date.setPromptText("Optional"); date.setEditable(false);
		var clear = new Button("Clear"); clear.setOnAction(e -> date.setValue(null)); var dates = new HBox(8, date, clear); HBox.setHgrow(date, Priority.ALWAYS);
		divider.getItems().add(new Divider("", "No divider"));
		// Labels are numbered from 1 and keyed by occurrence key, so a repeated song can be picked
		// as the divider at one specific position.
		for (int i = 0; i < songs.size(); i ++) { var song = songs.get(i); divider.getItems().add(new Divider(song.key(), (i + 1) + ". " + song.title())); }
		divider.setMaxWidth(Double.MAX_VALUE);
		return new VBox(13, SongPropertiesDialog.field("Saved show", showRow), card("Show details", SongPropertiesDialog.field("Show title", showTitle), SongPropertiesDialog.field("Show date", dates), remoteDefault, remoteDefaultProfile, SongPropertiesDialog.field("Divider before", divider)), card("Songs on setlist", songVisibilityList()));
	}

	/**
	 * Reads the songs from the divider items after "No divider", so it must run after the divider
	 * list is filled.
	 */
	private Node songVisibilityList() {
		var list = new ListView<Divider>(); list.setPrefHeight(220); list.setEditable(true); list.setPlaceholder(new Label("No songs in this playlist"));
		for (var song : divider.getItems().subList(1, divider.getItems().size())) {
			// Every song starts visible; loadShow later sets each property from the show's
			// excluded keys.
			var visible = new SimpleBooleanProperty(true); songVisibility.put(song.key(), visible);
			// Ignored while loading, because loadShow fills excludedSongs itself before setting
			// these properties.
			visible.addListener((o, old, included) -> { if (loading) return; if (included) excludedSongs.remove(song.key()); else excludedSongs.add(song.key()); changed(); });
			list.getItems().add(song);
		}
		// Each cell's checkbox is bound to the song's property, so toggling it runs the listener
		// above.
		list.setCellFactory(CheckBoxListCell.forListView(song -> songVisibility.get(song.key())));
		var hint = new Label("Uncheck a song to hide it from this show’s setlist."); hint.setWrapText(true); hint.getStyleClass().add("settings-hint");
		return new VBox(6, hint, list);
	}

	private Node layoutForm() throws IOException {
		profiles.setMaxWidth(Double.MAX_VALUE);
		// Switching profiles asks for confirmation only when the controls differ from the stored
		// values of the previous profile, and a refusal reverts the selection. The baseline is not
		// reset here, so picking another profile leaves the show marked as changed.
		profiles.valueProperty().addListener((o, old, p) -> { if (!loading && p != null) { loading = true; try { if (old != null && !old.equals(profile()) && !EditorDialogs.confirm(stage, "Unsaved layout", "Discard layout changes and switch profiles?", "Discard and Switch")) profiles.setValue(old); else loadProfile(p); } finally { loading = false; } changed(); } });
		// Offers the font family names known to the local AWT graphics environment.
		font.getItems().setAll(GraphicsEnvironment.getLocalGraphicsEnvironment().getAvailableFontFamilyNames()); font.setMaxWidth(Double.MAX_VALUE);
		// The logo id follows user selections only; while loading, setLogo controls logo directly.
		logos.setMaxWidth(Double.MAX_VALUE); logos.setPromptText("No logo"); logos.getItems().setAll(library.logos()); logos.valueProperty().addListener((o, old, value) -> { if (!loading) { logo = value == null ? "" : value.id(); changed(); } });
		// chooseImage gives the new logo id, or null when nothing was chosen; the list is reloaded
		// so the new id can be selected.
		var upload = new Button("Upload Logo…"); upload.setOnAction(e -> write(() -> { var id = SongPropertiesDialog.chooseImage(stage, library, true); if (id != null) { logos.getItems().setAll(library.logos()); setLogo(id); changed(); } }));
		var clear = new Button("Remove"); clear.disableProperty().bind(logos.valueProperty().isNull()); clear.setOnAction(e -> { setLogo(""); changed(); });
		var dimensions = new GridPane(); dimensions.setHgap(10); dimensions.setVgap(6);
		dimensions.addRow(0, SongPropertiesDialog.field("Size (pt)", size), SongPropertiesDialog.field("Row spacing (pt)", spacing), SongPropertiesDialog.field("Margins (pt)", margin));
		// Three columns at one third of the width each keep size, spacing and margin fields
		// equally wide.
		for (int i = 0; i < 3; i ++) { var c = new ColumnConstraints(); c.setPercentWidth(100 / 3.); dimensions.getColumnConstraints().add(c); }
		size.setMaxWidth(Double.MAX_VALUE); spacing.setMaxWidth(Double.MAX_VALUE); margin.setMaxWidth(Double.MAX_VALUE);
		rowStyle.getItems().setAll(SetlistLibrary.RowStyle.values()); rowStyle.setMaxWidth(Double.MAX_VALUE); configureColumns();
		// Loads the profile list and selects the profile with id "Default" as the starting layout.
		reloadProfiles("Default");
		var manage = new Button("Manage Profiles…"); manage.setOnAction(e -> write(this::manageProfiles)); editingProfile.setWrapText(true); editingProfile.getStyleClass().add("settings-hint");
		return new VBox(13, card("Layout profile", profiles, editingProfile, manage), card("Page", SongPropertiesDialog.field("Band logo", new VBox(6, logos, new HBox(8, upload, clear))), SongPropertiesDialog.field("Font", font), dimensions, SongPropertiesDialog.field("Row style", rowStyle), lines, start), card("Columns", columnControls()));
	}
	/**
	 * The "song" column is the song name column; a column whose field is no longer among the
	 * library fields is labeled "Removed property".
	 */
	private void configureColumns() { columns.setPrefHeight(144); columns.setCellFactory(l -> new ListCell<>() { protected void updateItem(SetlistLibrary.Column column, boolean empty) { super.updateItem(column, empty); if (empty || column == null) setText(null); else if (column.field().equals("song")) setText("Song name"); else { var field = findField(column.field()); setText(field == null ? "Removed property" : field.name() + (column.icon() ? " · Icon" : " · Text")); } } });
		available.setMaxWidth(Double.MAX_VALUE); available.setPromptText("Choose a property"); available.getItems().setAll(fields);
		titleSuffix.setPromptText("Keep full song name"); titleSuffix.setMaxWidth(Double.MAX_VALUE); updateTitleSuffixChoices(""); }
	/**
	 * Checkbox fields cannot be a title suffix; the previous choice is kept by id and cleared when
	 * that field is gone.
	 */
	private void updateTitleSuffixChoices(String selected) { titleSuffix.getItems().setAll(fields.stream().filter(field -> field.type() != SetlistLibrary.Type.Checkbox).toList()); titleSuffix.setValue(titleSuffix.getItems().stream().filter(field -> field.id().equals(selected)).findFirst().orElse(null)); }
	private String titleSuffixId() { var field = titleSuffix.getValue(); return field == null ? "" : field.id(); }
	/**
	 * Add stays disabled while no property is chosen or the chosen one is already a column, and
	 * the binding is recomputed on every change to the column list.
	 */
	private Node columnControls() { var add = new Button("Add"); add.disableProperty().bind(Bindings.createBooleanBinding(() -> available.getValue() == null || columns.getItems().stream().anyMatch(c -> c.field().equals(available.getValue().id())), available.valueProperty(), columns.getItems()));
		// A new checkbox column starts in icon mode; other columns start as text.
		add.setOnAction(e -> { var field = available.getValue(); var column = new SetlistLibrary.Column(field.id(), field.type() == SetlistLibrary.Type.Checkbox); if (columns.getItems().stream().noneMatch(existing -> existing.field().equals(field.id()))) { columns.getItems().add(column); columns.getSelectionModel().select(column); } });
		var up = iconButton("Move up"); up.setOnAction(e -> moveColumn(-1));
		var down = iconButton("Move down"); down.setOnAction(e -> moveColumn(1));
		var remove = iconButton("Remove column");
		var display = new ComboBox<String>(); display.getItems().setAll("Text", "Icon"); display.setAccessibleText("Print checkbox as");
		display.setTooltip(new Tooltip("Choose how an enabled checkbox appears on the setlist.")); var presentation = SongPropertiesDialog.field("Print checkbox as", display);
		var clearSuffix = new Button("Clear"); clearSuffix.disableProperty().bind(titleSuffix.valueProperty().isNull()); clearSuffix.setOnAction(e -> titleSuffix.setValue(null));
		var suffixRow = new HBox(7, titleSuffix, clearSuffix); HBox.setHgrow(titleSuffix, Priority.ALWAYS);
		var suffixHint = new Label("Hides an exact match in trailing parentheses."); suffixHint.setWrapText(true); suffixHint.getStyleClass().add("settings-hint");
		var songNameOptions = SongPropertiesDialog.field("Hide matching property from song name", new VBox(6, suffixRow, suffixHint));
		// The song name options appear only while the song column is selected, and managed follows
		// visible so the hidden box takes no space.
		songNameOptions.visibleProperty().bind(Bindings.createBooleanBinding(() -> { var selected = columns.getSelectionModel().getSelectedItem(); return selected != null && selected.field().equals("song"); }, columns.getSelectionModel().selectedItemProperty()));
		songNameOptions.managedProperty().bind(songNameOptions.visibleProperty());
		presentation.visibleProperty().bind(display.disableProperty().not()); presentation.managedProperty().bind(presentation.visibleProperty());
		display.setDisable(true); remove.setDisable(true); up.setDisable(true); down.setDisable(true);
		// Example with three columns: selecting index 0 disables up and selecting index 2 disables
		// down. The song column can never be removed, and the display choice is enabled only for
		// checkbox fields.
		columns.getSelectionModel().selectedItemProperty().addListener((o, old, column) -> { int i = columns.getSelectionModel().getSelectedIndex(); var field = column == null ? null : findField(column.field()); up.setDisable(i <= 0); down.setDisable(i < 0 || i == columns.getItems().size() - 1); remove.setDisable(column == null || column.field().equals("song")); display.setDisable(field == null || field.type() != SetlistLibrary.Type.Checkbox); display.setValue(display.isDisabled() ? null : column.icon() ? "Icon" : "Text"); });
		// Columns are replaced with a new value rather than changed in place, then the row is
		// selected again so the controls stay on it.
		display.setOnAction(e -> { var selected = columns.getSelectionModel().getSelectedItem(); if (display.isDisabled() || selected == null || display.getValue() == null) return; var icon = display.getValue().equals("Icon"); if (icon != selected.icon()) { int row = columns.getSelectionModel().getSelectedIndex(); columns.getItems().set(row, new SetlistLibrary.Column(selected.field(), icon)); columns.getSelectionModel().select(row); } });
		// Remove is disabled while nothing is selected, so the selected index is at least 0 here.
		remove.setOnAction(e -> columns.getItems().remove(columns.getSelectionModel().getSelectedIndex()));
		// After the properties dialog reports a change, the fields are reloaded and the suffix
		// choice is kept by id. The column cells are then refreshed so renamed or removed
		// properties show at once.
		var manage = new Button("Manage Library Properties…"); manage.setOnAction(e -> { if (!SongPropertiesDialog.manage(stage, library)) return; propertiesChanged = true; write(() -> { String selectedSuffix = titleSuffixId(); fields = library.fields(); available.getItems().setAll(fields); updateTitleSuffixChoices(selectedSuffix); columns.refresh(); render(); }); });
		HBox.setHgrow(available, Priority.ALWAYS); return new VBox(7, columns, new HBox(7, up, down, remove), songNameOptions, presentation, new HBox(7, available, add), manage); }
	/**
	 * Example: with the first column selected, moving up gives to = -1 and nothing happens;
	 * otherwise the column is moved and stays selected.
	 */
	private void moveColumn(int direction) { int from = columns.getSelectionModel().getSelectedIndex(), to = from + direction; if (from < 0 || to < 0 || to >= columns.getItems().size()) return; var column = columns.getItems().remove(from); columns.getItems().add(to, column); columns.getSelectionModel().select(to); }
	/**
	 * Returns null for an id that matches no current field.
	 */
	private SetlistLibrary.Field findField(String id) { return fields.stream().filter(field -> field.id().equals(id)).findFirst().orElse(null); }

	private void manageProfiles() throws IOException {
		// Asks first only when the layout controls differ from the active profile's stored values;
		// show edits are kept either way.
		if (!activeProfile.equals(profile()) && !EditorDialogs.confirm(stage, "Unsaved layout", "Discard unsaved layout edits before managing profiles? Show details will stay in the editor.", "Discard Layout Edits")) return;
		// The profiles dialog returns the id to select afterwards, and the reload runs with
		// loading set so the profile listener does not prompt.
		var selected = SetlistProfilesDialog.show(stage, library, activeProfile.id()); loading = true;
		// When the baseline used this profile, its id and name are taken from the reloaded
		// profile, so a rename alone does not count as an unsaved edit.
		try { reloadProfiles(selected); if (baseline != null && baseline.profile().id().equals(activeProfile.id())) baseline = new State(baseline.show(), baseline.profile().withIdentity(activeProfile.id(), activeProfile.name())); }
		finally { loading = false; } changed();
	}
	private void reloadProfiles(String id) throws IOException { profiles.getItems().setAll(library.profiles()); selectProfile(id); }
	private void selectProfile(String id) { var profile = SetlistLibrary.profileFor(profiles.getItems(), id); profiles.setValue(profile); loadProfile(profile); }
	/**
	 * A null show resets the show fields but keeps the current profile. A stored divider key that
	 * matches no song falls back to "No divider", and a saved show also loads its own profile.
	 */
	private void loadShow(SetlistLibrary.Show show) { excludedSongs.clear(); if (show != null) excludedSongs.addAll(show.excludedSongs()); songVisibility.forEach((id, included) -> included.set(!excludedSongs.contains(id))); showTitle.setText(show == null ? "" : show.title()); date.setValue(show == null ? null : show.date()); remoteDefault.setSelected(show != null && show.remoteDefault()); var selected = divider.getItems().stream().filter(item -> show != null && item.key().equals(show.divider())).findFirst().orElse(divider.getItems().getFirst()); divider.setValue(selected); if (show != null) selectProfile(show.profile()); }
	/**
	 * Pushes each stored profile value into its control; the listeners this fires see loading and
	 * skip treating them as edits when it is set.
	 */
	private void loadProfile(SetlistLibrary.Profile profile) { activeProfile = profile; remoteDefaultProfile.setSelected(profile.remoteDefault()); editingProfile.setText("Editing " + profile.name() + " · Changes apply to shows using this profile."); font.setValue(profile.font()); size.getValueFactory().setValue(profile.size()); spacing.getValueFactory().setValue(profile.spacing()); margin.getValueFactory().setValue(profile.margin()); rowStyle.setValue(profile.rowStyle()); lines.setSelected(profile.lines()); start.setSelected(profile.start()); setLogo(profile.logo()); columns.getItems().setAll(profile.columns()); titleSuffix.setValue(titleSuffix.getItems().stream().filter(field -> field.id().equals(profile.titleSuffixField())).findFirst().orElse(null)); }
	private void setLogo(String id) { logo = id; logos.setValue(logos.getItems().stream().filter(p -> p.id().equals(id)).findFirst().orElse(null)); }
	/**
	 * A new show has an empty id; the profile id comes from activeProfile because the profile
	 * combo can differ while a switch is pending.
	 */
	private SetlistLibrary.Show currentShow() { var current = shows.getValue(); return new SetlistLibrary.Show(current == null ? "" : current.id(), showTitle.getText().strip(), date.getValue(), activeProfile.id(), divider.getValue() == null ? "" : divider.getValue().key(), excludedSongs, remoteDefault.isSelected()); }
	/**
	 * Builds the profile from the edited controls while keeping the active profile's id and name.
	 */
	private SetlistLibrary.Profile profile() { return new SetlistLibrary.Profile(activeProfile.id(), activeProfile.name(), logo, font.getValue(), size.getValue(), spacing.getValue(), margin.getValue(), rowStyle.getValue(), lines.isSelected(), start.isSelected(), titleSuffixId(), List.copyOf(columns.getItems()), remoteDefaultProfile.isSelected()); }
	private State state() { return new State(currentShow(), profile()); } private boolean isDirty() { return baseline != null && !baseline.equals(state()); }
	/**
	 * Orange means unsaved edits, green means a saved show with none, and blue means a new show.
	 * Restarting the pause means quick edits lead to a single render 160 ms after the last one.
	 */
	private void changed() { if (loading) return; boolean dirty = isDirty(), saved = shows.getValue() != null && !dirty; light.setFill(Color.web(dirty ? "#ef8c24" : saved ? "#72c68c" : "#66b9e8")); saveStatus.setText(dirty ? "Unsaved changes" : saved ? "Saved" : "New show"); discard.setText(dirty ? "Discard…" : "Close"); refresh.playFromStart(); }
	// Compares the current edits as if the previously selected show were still active
	private boolean canDiscard() { return canDiscard(shows.getValue()); } private boolean canDiscard(SetlistLibrary.Show previous) { var current = state(); var show = current.show(); var compared = new SetlistLibrary.Show(previous == null ? "" : previous.id(), show.title(), show.date(), show.profile(), show.divider(), show.excludedSongs(), show.remoteDefault()); return baseline == null || baseline.equals(new State(compared, current.profile())) || EditorDialogs.confirm(stage, "Unsaved setlist", "Discard changes to this show and layout?", "Discard Changes"); }
	/**
	 * Writes the show and its profile in one library call and then reloads both so the editor
	 * shows exactly what was stored.
	 */
	private void persist() throws IOException {
		// The shows are stored against the playlist file, so an unsaved playlist cannot have one.
		if (playlistFile == null) throw new IOException("Save the playlist before saving this setlist.");
		// An unchanged saved show is skipped, but a new show is saved even without edits so that
		// it gets an id.
		if (!isDirty() && shows.getValue() != null) return;
		var profile = profile(); var selected = currentShow(); var show = new SetlistLibrary.Show(selected.id().isEmpty() ? SetlistLibrary.id() : selected.id(), selected.title(), selected.date(), profile.id(), selected.divider(), selected.excludedSongs(), selected.remoteDefault()); library.saveShowAndProfile(playlistFile, show, profile);
		// Reloading runs with loading set so that the show selection does not prompt; the new
		// baseline then marks the show as saved.
		loading = true; try { reloadProfiles(profile.id()); shows.getItems().setAll(library.shows(playlistFile)); shows.setValue(show); baseline = state(); } finally { loading = false; } changed(); }
	private static Button iconButton(String name) { var button = new Button("", LibraryIcons.action(name)); button.setTooltip(new Tooltip(name)); button.setAccessibleText(name); return button; }

	/**
	 * Renders from the current edits, not the stored values, so the preview shows unsaved changes.
	 */
	private void render() { try { pages = SetlistPages.render(library, profile(), fields, songs, playlistName, currentShow());
			// New images keep the width of the current first image so the preview scale does not
			// jump; the first render uses the full page width.
			double width = preview.getChildren().isEmpty() ? SetlistPages.WIDTH : ((ImageView) preview.getChildren().getFirst()).getFitWidth();
			preview.getChildren().setAll(pages.stream().map(image -> imageView(image, width)).toList());
			// Resizes only once the preview is in a shown scene and has a real width.
			if (preview.getParent() != null && stage.getScene() != null && preview.getWidth() > 40) resizePreview(preview.getWidth());
			status.setText(pages.size() + (pages.size() == 1 ? " page" : " pages") + " · A4"); }
		catch (IOException | RuntimeException ex) { pages = List.of(); preview.getChildren().clear(); status.setText(ex.getMessage()); } savePdf.setDisable(pages.isEmpty()); print.setDisable(pages.isEmpty()); }
	/**
	 * Example: a 500 wide viewport gives page width 466, clamped to at least 100 and at most the
	 * rendered page width.
	 */
	private void resizePreview(double width) { double page = Math.min(SetlistPages.WIDTH, Math.max(100, width - 34)); preview.getChildren().forEach(node -> ((ImageView) node).setFitWidth(page)); }
	/**
	 * Saves first so the output matches the stored show, then renders right away instead of
	 * waiting for the pause; export and print stop on an empty render.
	 */
	private boolean prepareOutput() { try { persist(); refresh.stop(); render(); return !pages.isEmpty(); } catch (IOException | RuntimeException ex) { SongPropertiesDialog.error(stage, ex); return false; } }
	/**
	 * Cancelling the print dialog cancels the job and returns without any message.
	 */
	private void print() { if (!prepareOutput()) return; write(() -> { var job = PrinterJob.createPrinterJob(); if (job == null) throw new IOException("No printer is available."); job.getJobSettings().setJobName(showTitle.getText().isBlank() ? playlistName : showTitle.getText().strip()); job.getJobSettings().setPageLayout(job.getPrinter().createPageLayout(Paper.A4, PageOrientation.PORTRAIT, Printer.MarginType.HARDWARE_MINIMUM)); if (!job.showPrintDialog(stage)) { job.cancelJob(); return; }
		// Keeps the page aspect ratio: the width is the printable width unless the printable
		// height scaled by WIDTH/HEIGHT is smaller, in which case the height sets the limit.
		var layout = job.getJobSettings().getPageLayout(); double width = Math.min(layout.getPrintableWidth(), layout.getPrintableHeight() * SetlistPages.WIDTH / SetlistPages.HEIGHT);
		// The whole job is cancelled at the first page the printer does not accept.
		for (var page : pages) if (!job.printPage(layout, imageView(page, width))) { job.cancelJob(); throw new IOException("Could not send the setlist to the printer."); }
		if (!job.endJob()) throw new IOException("Could not complete the print job."); status.setText("Setlist sent to printer."); }); }
	private void export() {
		if (!prepareOutput()) return; var chooser = new FileChooser(); chooser.setTitle("Save Setlist PDF");
		// A chosen date is appended in its ISO form, such as " - 2024-05-01", and the strip keeps
		// edge spaces out of the name.
		String name = showTitle.getText().isBlank() ? playlistName : showTitle.getText().strip(), suffix = date.getValue() == null ? "" : " - " + date.getValue();
		// Characters that are not valid in common file names, and control characters, become
		// underscores.
		chooser.setInitialFileName(name.replaceAll("[\\\\/:*?\"<>|\\p{Cntrl}]", "_") + suffix + ".pdf"); chooser.getExtensionFilters().add(new FileChooser.ExtensionFilter("PDF document", "*.pdf"));
		// When the typed name lacks ".pdf" the extension is added. Since the chooser only
		// confirmed the typed name, an existing file with the extended name is not overwritten.
		var target = chooser.showSaveDialog(stage); if (target == null) return; write(() -> { var path = target.toPath(); if (!target.getName().toLowerCase(Locale.ROOT).endsWith(".pdf")) { path = path.resolveSibling(target.getName() + ".pdf"); if (Files.exists(path)) throw new IOException("Choose the existing PDF by its full filename to replace it."); }
			SetlistPdf.save(path, pages);
			// After persist a show is always selected; if recording the status fails, the PDF
			// stays saved and only the status line reports it.
			try { SetlistPdfStatus.record(library.root(), playlistFile, projectEntries, shows.getValue().id(), path); status.setText("Saved " + path.getFileName()); }
			catch (IOException statusFailure) { status.setText("Saved " + path.getFileName() + " · Preparation status could not be saved."); } }); }
	/**
	 * Shows any IO or runtime failure from the action as an error over this dialog, so handlers
	 * never throw.
	 */
	private void write(SongPropertiesDialog.Write action) { try { action.run(); } catch (IOException | RuntimeException ex) { SongPropertiesDialog.error(stage, ex); } }
	private static ScrollPane form(Node form) { var box = new VBox(form); box.setPadding(new Insets(16)); var scroll = new ScrollPane(box); scroll.setFitToWidth(true); return scroll; }
	private static VBox card(String title, Node... nodes) { var label = new Label(title); label.getStyleClass().add("library-section"); var card = new VBox(10, label); card.getChildren().addAll(nodes); card.getStyleClass().add("detail-card"); return card; }
	/**
	 * Scales the page to the given width and keeps its ratio, so the height follows from the
	 * width.
	 */
	static ImageView imageView(BufferedImage image, double width) { var view = new ImageView(fxImage(image)); view.setFitWidth(width); view.setPreserveRatio(true); view.setSmooth(true); return view; }
	/**
	 * Copies all ARGB pixels in one array read and one write, row stride equal to the image width.
	 */
	static WritableImage fxImage(BufferedImage image) { int width = image.getWidth(), height = image.getHeight(); var result = new WritableImage(width, height); result.getPixelWriter().setPixels(0, 0, width, height, PixelFormat.getIntArgbInstance(), image.getRGB(0, 0, width, height, null, 0, width), 0, width); return result; }
	/**
	 * toString gives the label, which the combo and list cells display.
	 */
	private record Divider(String key, String label) { @Override public String toString() { return label; } }
	/**
	 * Record equality compares show and profile by value, which is what isDirty and canDiscard
	 * rely on.
	 */
	private record State(SetlistLibrary.Show show, SetlistLibrary.Profile profile) {}
}
