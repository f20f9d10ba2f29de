/*
 * Shows whether a playlist is ready to perform: its local export sources, the state of a chosen
 * USB drive, its setlist PDF and each song's start mode. Each refresh starts a CheckTask on a
 * virtual thread, which calls the static check. The check reloads the library, plans local and USB
 * exports, inspects the PDF and packs the outcome into one Check record. The succeeded handler
 * hands that record to display, which fills the labels, the drive list and the song table on the
 * JavaFX thread. The pending field holds only the newest task, so results from replaced or
 * cancelled checks are dropped. The export and setlist windows receive refresh as a callback.
 */
package com.js.usongmanage.library;

import com.js.base.utool.project.uToolPlaylist;
import com.js.base.utool.project.uToolSongExportCheck;
import com.js.base.utool.project.uToolSongProject;
import com.js.usongmanage.editor.DetailLayout;
import com.js.usongmanage.export.ExportPlanService;
import com.js.usongmanage.export.ExportSelection;
import com.js.usongmanage.export.ExportTargetService;
import com.js.usongmanage.export.ExportWindow;
import com.js.usongmanage.export.SharedUsbSelection;
import com.js.usongmanage.export.UsbDriveService;
import com.js.usongmanage.setlist.SetlistDialog;
import com.js.usongmanage.setlist.SetlistPdfStatus;
import com.js.usongmanage.settings.ApplicationSettings;

import java.io.IOException;
import java.nio.file.Path;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Consumer;
import java.util.function.Function;

import javafx.application.Platform;
import javafx.beans.property.ReadOnlyStringWrapper;
import javafx.concurrent.Task;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Dialog;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.stage.Window;

/** Combines playlist readiness, start-mode review, uTrack USB export and setlist PDF status. */
final class ShowPreparationDialog extends Dialog<Void> {
	/**
	 * One table row, with every cell already formatted as display text by display.
	 */
	private record Song(String number, String name, String start, String local, String usb) {}

	/**
	 * Outcome of one background check; drive, usb and pdf may be null, drives is empty when
	 * listing drives failed, and each error string is empty unless its step failed.
	 */
	record Check(
			LibraryNode playlist,
			List<UsbDriveService.Drive> drives,
			UsbDriveService.Drive drive,
			ExportPlanService.Plan local,
			ExportPlanService.Plan usb,
			SetlistPdfStatus.Status pdf,
			String usbError,
			String pdfError
	) {}

	/**
	 * Package-visible so that CheckTask can read these two final fields from its worker thread.
	 */
	final LibraryNode selected;
	final ApplicationSettings settings;
	private final ComboBox<UsbDriveService.Drive> drives = new ComboBox<>();
	private final Label localStatus = status();
	private final Label usbStatus = status();
	private final Label pdfStatus = status();
	private final Button recheck = new Button("Check again", LibraryIcons.refresh());
	private final Button export = new Button("Open USB Export", LibraryIcons.action("Export"));
	private final Button setlist = new Button("Open Setlist", LibraryIcons.action("Edit"));
	private final TableView<Song> songs = new TableView<>();
	private final Consumer<List<LibraryNode>> timingUpdated;
	private final Runnable setlistChanged;
	/**
	 * Latest started task, or null when none is running; handlers compare against it by identity
	 * so that only the newest result is shown.
	 */
	private Task<Check> pending;
	/**
	 * Set while display fills the combo box, so its action handler ignores the programmatic change
	 * instead of starting another refresh in a loop.
	 */
	private boolean updatingDrives;
	/**
	 * Playlist node from the last successful check; it is null before the first result and after a
	 * failure, and the buttons do nothing while it is null.
	 */
	private LibraryNode current;

	ShowPreparationDialog(Window owner, LibraryNode selected, ApplicationSettings settings,
			Consumer<List<LibraryNode>> timingUpdated, Runnable setlistChanged) {
		this.selected = selected;
		this.settings = settings;
		this.timingUpdated = timingUpdated;
		this.setlistChanged = setlistChanged;
		initOwner(owner);
		setTitle("Prepare for Show");
		setResizable(true);
		DialogPane dialog = getDialogPane();
		// Needs an owner that already has a scene; copying its stylesheets gives the dialog the
		// same look.
		dialog.getStylesheets().setAll(owner.getScene().getStylesheets());
		dialog.setPrefSize(1020, 660);
		dialog.getButtonTypes().add(ButtonType.CLOSE);
		Label title = new Label(selected.name());
		title.getStyleClass().add("workspace-heading");
		Label device = new Label(selected.device().getDisplayName());
		device.getStyleClass().add("settings-hint");
		HBox heading = new HBox(10, title, device);
		heading.setAlignment(Pos.CENTER_LEFT);
		drives.setPromptText("Choose a USB drive");
		drives.setPrefWidth(305);
		drives.setOnAction(event -> {
			// A user's pick is stored in the shared selection and then rechecked; refresh reads it
			// back as the preferred drive.
			if (updatingDrives) return;
			UsbDriveService.Drive drive = drives.getValue();
			if (drive != null) SharedUsbSelection.INSTANCE.choose(drive);
			refresh();
		});
		export.setOnAction(event -> {
			if (current == null || drives.getValue() == null) return;
			// Records the drive in the shared selection before the export window opens.
			SharedUsbSelection.INSTANCE.choose(drives.getValue());
			ExportWindow.showPlaylist(dialog.getScene().getWindow(), settings, current.device(), current.path(),
					timingUpdated, this::refresh);
		});
		setlist.setOnAction(event -> {
			if (current == null) return;
			SetlistDialog.show(dialog.getScene().getWindow(), settings.projectLibrary(), current.path(),
					current.playlist().getPlaylistName(), current.playlist().getSongs(), setlistChanged, this::refresh);
		});
		recheck.setOnAction(event -> refresh());

		FlowPane usbControls = new FlowPane(8, 6, drives, export);
		VBox usb = DetailLayout.card("uTrack USB", usbStatus, usbControls);
		VBox pdf = DetailLayout.card("Setlist PDF", pdfStatus, setlist);
		usb.setMinWidth(300);
		pdf.setMinWidth(235);
		HBox.setHgrow(usb, Priority.ALWAYS);
		HBox.setHgrow(pdf, Priority.ALWAYS);
		HBox readiness = new HBox(10, usb, pdf);

		songs.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY_FLEX_LAST_COLUMN);
		songs.setPlaceholder(new Label("No songs to display."));
		songs.getStyleClass().add("song-table");
		songs.getColumns().setAll(List.of(
				column("#", 48, Song::number),
				column("Song", 240, Song::name),
				column("Start mode", 145, Song::start),
				column("Local files", 270, Song::local),
				column("uTrack USB", 130, Song::usb)));
		VBox.setVgrow(songs, Priority.ALWAYS);
		VBox playlistCard = DetailLayout.card("Playlist", localStatus, songs);
		VBox.setVgrow(playlistCard, Priority.ALWAYS);
		VBox content = new VBox(12, heading, readiness, playlistCard, recheck);
		content.setPadding(new Insets(12));
		dialog.setContent(content);
		// Both actions stay disabled until a check succeeds and supplies current.
		export.setDisable(true);
		setlist.setDisable(true);

		// Deferring the first check until the dialog is shown matters because refresh returns
		// early while it is not showing; the pending test avoids starting a second check.
		setOnShown(event -> Platform.runLater(() -> {if (pending == null) refresh();}));
		// Cancelling on hide keeps a running check from filling a closed dialog.
		setOnHidden(event -> {if (pending != null) pending.cancel();pending = null;});
	}

	private static Label status() {
		Label status = new Label();
		status.setWrapText(true);
		// Pinning the minimum height to the preferred height lets wrapped multi-line status text
		// grow instead of being clipped.
		status.setMinHeight(Region.USE_PREF_SIZE);
		return status;
	}

	/**
	 * Builds a read-only, unsortable text column whose cell text comes from applying value to the
	 * row.
	 */
	private static TableColumn<Song, String> column(String title, int width, Function<Song, String> value) {
		TableColumn<Song, String> column = new TableColumn<>(title);
		column.setPrefWidth(width);
		column.setSortable(false);
		column.setCellValueFactory(data -> new ReadOnlyStringWrapper(value.apply(data.getValue())));
		column.setCellFactory(ignored -> new TableCell<>() {
			protected void updateItem(String item, boolean empty) {
				super.updateItem(item, empty);
				setText(empty ? null : item);
				// A tooltip shows the full text of a truncated cell; blank or missing text gets
				// none.
				setTooltip(empty || item == null || item.isBlank() ? null : new Tooltip(item));
			}
		});
		return column;
	}

	/**
	 * Resets every status to a checking message, disables the actions and starts a fresh check for
	 * the drive shown now.
	 */
	private void refresh() {
		if (!isShowing()) return;
		if (pending != null) pending.cancel();
		// The drive is read here on the JavaFX thread, because check runs on another thread.
		UsbDriveService.Drive preferred = drives.getValue();
		localStatus.setText("Checking local songs and start modes…");
		usbStatus.setText("Checking USB…");
		pdfStatus.setText("Checking setlist…");
		export.setDisable(true);
		setlist.setDisable(true);
		CheckTask task = new CheckTask(this, preferred);
		pending = task;
		// Results from any task other than the newest are ignored.
		task.setOnSucceeded(event -> {if (pending == task) {pending = null;display(task.getValue());}});
		task.setOnFailed(event -> {
			if (pending != task) return;
			pending = null;
			current = null;
			songs.getItems().clear();
			// For example, a playlist that has disappeared shows "Cannot check the playlist · The
			// playlist is no longer available."
			localStatus.setText("Cannot check the playlist · " + task.getException().getMessage());
			usbStatus.setText("USB check unavailable.");
			pdfStatus.setText("Setlist check unavailable.");
		});
		Thread.ofVirtual().name("usongmanage-show-preparation").start(task);
	}

	/**
	 * Throws IOException only for failures to load or find the playlist; USB and PDF failures are
	 * caught and returned as messages so the rest of the report still shows.
	 */
	static Check check(LibraryNode selected, ApplicationSettings settings, UsbDriveService.Drive preferred)
			throws IOException {
		LibraryNode library = new ProjectLibraryService().loadExportLibrary(settings, selected.device());
		Path key = ExportSelection.key(selected.path());
		// The library is reloaded and the project found again by comparing ExportSelection.key
		// values, so the check reflects the current library rather than the node passed in.
		LibraryNode project = new ExportSelection(library).allProjects().stream()
				.filter(node -> ExportSelection.key(node.path()).equals(key))
				.findFirst().orElseThrow(() -> new IOException("The playlist is no longer available."));
		if (project.playlist() == null || project.problem() != null) {
			throw new IOException(Objects.toString(project.problem(), "The playlist could not be opened."));
		}
		ExportPlanService planner = new ExportPlanService();
		// The local plan uses a null target, so it is built without any USB snapshot.
		ExportPlanService.Plan local = planner.plan(List.of(project), settings, project.device(), null, false);
		List<UsbDriveService.Drive> attached = List.of();
		UsbDriveService.Drive active = null;
		ExportPlanService.Plan usb = null;
		String usbError = "";
		try {
			attached = UsbDriveService.connected();
			// With no preferred drive the shared selection decides; otherwise the attached drive
			// must match both id and root, giving null when it has been unplugged.
			active = preferred == null ? SharedUsbSelection.INSTANCE.find(attached) :
					attached.stream().filter(drive -> drive.id().equals(preferred.id())
					&& drive.root().equals(preferred.root())).findFirst().orElse(null);
			// Auto-picks only when nothing was preferred: one attached drive and no shared match
			// selects it, while two drives leave active null so the user must choose.
			if (active == null && preferred == null && attached.size() == 1) active = attached.getFirst();
			if (active != null) {
				ExportTargetService.Snapshot target = new ExportTargetService().scan(active.root());
				usb = planner.plan(List.of(project), settings, project.device(), target, false);
			}
		} catch (IOException error) {
			// Whatever was assigned before the failure is kept; usb stays null.
			usbError = error.getMessage();
		}
		SetlistPdfStatus.Status pdf = null;
		String pdfError = "";
		try {
			pdf = SetlistPdfStatus.inspect(settings.projectLibrary(), project.path(), project.playlist().getSongs());
		} catch (IOException | RuntimeException error) {
			pdfError = error.getMessage();
		}
		return new Check(project, attached, active, local, usb, pdf, usbError, pdfError);
	}

	private void display(Check result) {
		current = result.playlist();
		// The flag must be set before the items and value change, because both can fire the combo
		// box's action handler.
		updatingDrives = true;
		drives.getItems().setAll(result.drives());
		drives.setValue(result.drive());
		updatingDrives = false;

		// Duplicate problems are removed while first-seen order is kept; for example, two
		// identical messages count as one issue.
		LinkedHashSet<String> localProblems = new LinkedHashSet<>(result.local().problems());
		localStatus.setTooltip(localProblems.isEmpty() ? null : new Tooltip(String.join("\n", localProblems)));
		if (localProblems.isEmpty()) {
			int count = current.playlist().getSongs().size();
			// One song gives "1 playlist entry · Local export sources verified"; twelve give "12
			// playlist entries · …".
			localStatus.setText(count + (count == 1 ? " playlist entry" : " playlist entries")
					+ " · Local export sources verified");
		} else {
			localStatus.setText(issueSummary("Local files need attention", List.copyOf(localProblems)));
		}

		ExportPlanService.Plan usb = result.usb();
		// An error message wins, then a missing drive, then the plan's own summary.
		if (!result.usbError().isEmpty()) {
			usbStatus.setText("USB check unavailable · " + result.usbError());
		} else if (usb == null) {
			usbStatus.setText(result.drives().isEmpty() ? "Connect a USB drive to check this set." :
					"Choose a USB drive to check this set.");
		} else {
			// Appends the local check time, for example " · Checked 14:05".
			usbStatus.setText(usbMessage(usb) + " · Checked "
					+ LocalTime.now().format(DateTimeFormatter.ofPattern("HH:mm")));
		}
		usbStatus.setTooltip(usb == null || usb.problems().isEmpty() ? null :
				new Tooltip(String.join("\n", usb.problems())));

		SetlistPdfStatus.Status pdf = result.pdf();
		pdfStatus.setText(pdf == null ? "Setlist status unavailable · " + result.pdfError() :
				pdf.message() + (pdf.pdf() == null ? "" : "\n" + pdf.pdf().getFileName() + " · "
				+ DateTimeFormatter.ofPattern("d MMM yyyy, HH:mm").withZone(ZoneId.systemDefault())
				.format(pdf.saved())));
		pdfStatus.setTooltip(pdf == null || pdf.pdf() == null ? null : new Tooltip(pdf.pdf().toString()));
		// The setlist button works after any successful check; export needs an active drive.
		setlist.setDisable(false);
		export.setDisable(result.drive() == null);

		Map<Path, ExportPlanService.Item> localItems = new HashMap<>();
		// Plan items are indexed by the same key as playlist songs so each row can find its local
		// and USB item.
		result.local().items().forEach(item -> localItems.put(ExportSelection.key(item.project().path()), item));
		Map<Path, ExportPlanService.Item> usbItems = new HashMap<>();
		if (usb != null) usb.items().forEach(item -> usbItems.put(ExportSelection.key(item.project().path()), item));
		List<Song> rows = new ArrayList<>();
		for (uToolPlaylist.uToolPlaylistSong playlistSong : current.playlist().getSongs()) {
			uToolSongProject project = playlistSong.project;
			// A song without a project or file name gets a null key; HashMap.get(null) then
			// returns null, so the row reads "Song project unavailable" and "—".
			Path key = project == null || project.getFileName() == null ? null :
					ExportSelection.key(Path.of(project.getFileName()));
			ExportPlanService.Item local = localItems.get(key);
			ExportPlanService.Item target = usbItems.get(key);
			// Covers a missing start mode as well as every listed constant; WAIT_PERIOD with a
			// delay of 5 shows "Wait 5 s".
			String start = switch (playlistSong.startMode) {
				case null -> "Unknown";
				case NO_WAIT -> "Play immediately";
				case WAIT_FOR_BUTTON_PRESS -> "Wait for Play";
				case WAIT_PERIOD -> "Wait " + playlistSong.startModeDelay + " s";
			};
			// Row numbers are one-based, taken from the count of rows already added.
			rows.add(new Song(Integer.toString(rows.size() + 1), project == null ? "Unavailable song" : project.getSongName(),
					start, local == null ? "Song project unavailable" : local.blocked() ? local.problem() : "Ready",
					target == null ? "—" : target.label()));
		}
		songs.getItems().setAll(rows);
	}

	/**
	 * Problems outrank space, which outranks pending writes; with 5 items of which 2 have an
	 * action other than NONE, it returns "Export needed · 2 of 5 items need writing".
	 */
	private static String usbMessage(ExportPlanService.Plan plan) {
		if (!plan.problems().isEmpty()) return issueSummary("USB needs attention", plan.problems());
		if (!plan.enoughSpace()) return "Not enough free space for this set.";
		long changed = plan.items().stream().filter(item -> item.action() != uToolSongExportCheck.Action.NONE).count();
		String result = changed == 0 ? "USB is up to date · " + plan.items().size() + " items checked" :
				"Export needed · " + changed + " of " + plan.items().size() + " items need writing";
		return plan.playlistTiming().isEmpty() ? result : result + " · Review playlist timing in Export";
	}

	/**
	 * Requires at least one problem, since getFirst fails on an empty list; both callers check
	 * first. Three problems give "heading · first line of the first problem · 2 more".
	 */
	private static String issueSummary(String heading, List<String> problems) {
		String first = problems.getFirst().lines().findFirst().orElse("");
		return heading + " · " + first + (problems.size() > 1 ? " · " + (problems.size() - 1) + " more" : "");
	}

}
