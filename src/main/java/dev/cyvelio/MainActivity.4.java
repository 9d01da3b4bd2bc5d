package dev.cyvelio;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.function.Supplier;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The app's single screen: its tabs and panels are built here in code.
 */
public class MainActivity extends Activity {
	// Scroll delays in ms per step, slowest first, matching SPEED_LABELS.
	private static final int[] SPEEDS = {140, 80, 40};
	private static final String[] SPEED_LABELS = {"SLOW", "MEDIUM", "FAST"};
	private EditText designName;
	private String drawingFor;
	private TextView drawingNote;
	private LinearLayout faceDetails;
	private LinearLayout gamesList;
	private EditText message;
	private GlyphGridView pad;
	private TextView playHeader;
	private LinearLayout playList;
	private Store store;
	private EditText textInput;
	private boolean wide;
	/** The tool last opened from the quick tools list, if any. */
	private String pendingQuickTool = "";
	private final List<TextView> speedChips = new ArrayList<>();
	/**
	 * Starts at 80 ms per step, the MEDIUM choice.
	 */
	private int speed = SPEEDS[1];
	private boolean looping = true;

	private void musicSection(JSONObject catalog) throws Exception {
		JSONObject music = catalog.optJSONObject("visualizer");
		if (music == null) music = new JSONObject();
		String chosen = music.optString("style", "pulse");
		boolean live = music.optBoolean("live");
		boolean hearing = music.optBoolean("microphone");
		faceDetails.addView(header(caption("MUSIC")));
		faceDetails.addView(gap(6));
		faceDetails.addView(text("while a song plays the back shows its name once, then this. "
				+ "Live, it moves to the music itself; off, it drifts.", 9, -6908266));
		faceDetails.addView(gap(12));
		List<View> swatches = new ArrayList<>();
		for (String name : Visualizer.STYLES) {
			GlyphGridView tile = new GlyphGridView(this);
			tile.setMaxSize(dp(60));
			// Each swatch plays the style's own live demo.
			tile.play(liveClip(() -> Layers.Music.demo(name, System.currentTimeMillis(), 255)), 33L);
			TextView label = text(name, 9, -1);
			label.setGravity(Gravity.CENTER_HORIZONTAL);
			LinearLayout swatch = column();
			swatch.setGravity(Gravity.CENTER_HORIZONTAL);
			swatch.setPadding(dp(6), dp(10), dp(6), dp(8));
			swatch.setBackground(framed(name.equals(chosen)));
			swatch.addView(tile, new LinearLayout.LayoutParams(dp(60), dp(60)));
			swatch.addView(gap(6));
			swatch.addView(label, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT));
			swatch.setOnClickListener(v -> post("/settings?visualizer=" + name, null,
					answer -> { flash(-1, "music: " + name); refresh(); }));
			swatches.add(swatch);
		}
		grid(faceDetails, swatches, 3);
		faceDetails.addView(gap(12));
		// The switch shows on only when live and the microphone are both set; tapping it then
		// turns live off, otherwise it asks for the microphone.
		faceDetails.addView(switchRow("hear the music", live && hearing, v -> {
			if (live && hearing) post("/settings?live=0", null, answer -> refresh());
			else askMicrophone();
		}));
		faceDetails.addView(gap(6));
		String trouble = music.optString("problem", "");
		// The refusal note and its red colour appear only when live is set without the microphone;
		// a problem text is added only while hearing, and never when it reads "off".
		faceDetails.addView(text("to see the beat, not to record: nothing is kept or sent. Android asks once."
				+ (live && !hearing ? " Microphone access was refused, so the back drifts." : "")
				+ (live && hearing && !trouble.isEmpty() && !trouble.equals("off") ? " " + trouble : ""),
				9, live && !hearing ? -2680543 : -6908266));
		faceDetails.addView(gap(12));
		// Shake is on when the setting is absent.
		boolean gestures = music.optBoolean("shake", true);
		if (!Entitlements.gesturesAllowed()) faceDetails.addView(text("Unlock Advanced in Settings for shake controls.", 9, -6908266));
		if (Entitlements.gesturesAllowed())
			faceDetails.addView(switchRow("shake for the song's name", gestures, v ->
					post("/settings?musicShake=" + (gestures ? 0 : 1), null,
							answer -> { flash(-1, "shake for the song's name " + (gestures ? "off" : "on")); refresh(); })));
		faceDetails.addView(gap(6));
		if (Entitlements.gesturesAllowed())
			faceDetails.addView(text("while a song is on the back, a shake passes its name once, "
				+ "then the music returns; a double tap on the back moves to the next style "
				+ "(DOUBLE TAP, under the faces).", 9, -6908266));
	}

	/** A looping clip that asks the supplier for a fresh frame each time; a failing frame is blank. */
	private static Animations.Clip liveClip(Supplier<int[]> demo) {
		return new Animations.Clip() {
			// The frame index is ignored and each frame is drawn from the current time, so a very
			// long looping length just keeps it running.
			@Override public int length() { return 1_000_000; }
			@Override public boolean loops() { return true; }
			@Override public int[] frame(int t) {
				// Any exception from the supplier yields an all-zero frame, so the tile stays
				// blank instead of stopping.
				try { return demo.get(); } catch (Exception e) { return new int[169]; }
			}
		};
	}

	private void askMicrophone() {
		if (checkSelfPermission("android.permission.RECORD_AUDIO") == PackageManager.PERMISSION_GRANTED) {
			post("/settings?live=1", null, answer -> { flash(-1, "hearing the music"); refresh(); });
			return;
		}
		flash(-5197648, "microphone access: to see the beat, not to record");
		// Request code 2 is handled in onRequestPermissionsResult, and only the first entry,
		// RECORD_AUDIO, decides the outcome there.
		requestPermissions(new String[]{"android.permission.RECORD_AUDIO",
				"android.permission.MODIFY_AUDIO_SETTINGS"}, 2);
	}

	private void askCalendar() {
		// If access is already allowed this returns without a message or any request to the
		// bridge.
		if (Meetings.allowed(this)) return;
		flash(-5197648, "calendar access: to count down to your next meeting; nothing leaves the phone");
		requestPermissions(new String[]{"android.permission.READ_CALENDAR"}, 3);
	}

	@Override public void onRequestPermissionsResult(int code, String[] permissions, int[] granted) {
		super.onRequestPermissionsResult(code, permissions, granted);
		// An empty result array, as when the request is interrupted, counts as a refusal.
		boolean yes = granted.length > 0 && granted[0] == PackageManager.PERMISSION_GRANTED;
		if (code == 2) {
			if (yes) post("/settings?live=1", null, answer -> { flash(-1, "hearing the music"); refresh(); });
			else post("/settings?live=0", null, answer -> { flash(-5197648, "no microphone: the visualizer drifts, beat-less"); refresh(); });
		} else if (code == 3) {
			// Both outcomes post the same meeting request; only the message differs.
			post("/meeting?titles=" + (store.meetingTitles() ? 1 : 0), null,
					answer -> { flash(yes ? -1 : -5197648, yes ? "reading the calendar" : "no calendar: counting down from reminders"); refresh(); });
		}
	}

	/** Sends a stopwatch action (and optional mode) to the bridge, then redraws. */
	private void stopwatchCommand(String action, String mode) {
		try {
			JSONObject input = new JSONObject().put("action", action).put("select", false);
			if (mode != null) input.put("mode", mode);
			post("/v1/stopwatch", input.toString(), answer -> { Compositor.get(this).poke(); refresh(); });
		} catch (Exception failure) {
			flash(-5197648, failure.getMessage());
		}
	}

	/* -------- more tools --------*/

	private void quickTools() {
		// ids and labels are parallel lists: the dialog's index picks from both, so every entry
		// must be added to each at the same position.
		List<String> labels = new ArrayList<>(), ids = new ArrayList<>();
		for (String id : RandomToolCatalog.ids()) {
			ids.add(id);
			labels.add(RandomToolCatalog.get(id).label);
		}
		// These five fixed entries follow the catalog tools, in the same order as their labels on
		// the next line.
		Collections.addAll(ids, "racer", "catch", "stopwatch", "focus", "countdown");
		Collections.addAll(labels, "Glyph Racer", "Glyph Catch", "Stopwatch", "Focus timer", "Countdown");
		new AlertDialog.Builder(this).setTitle("Quick tools")
				.setItems(labels.toArray(new String[0]), (dialog, index) -> {
					Store current = new Store(this);
					// quickTool.active stays set until returnFromQuickTool clears it, so chaining
					// tools keeps the first face.
					boolean wasTransient = current.preferences().getBoolean("quickTool.active", false);
					// Remember the face to return to only on the first tool of a run.
					if (!wasTransient)
						current.preferences().edit()
								.putString("quickTool.previous", current.face()).putBoolean("quickTool.active", true).apply();
					String id = ids.get(index);
					// Only arcade games are started here; other tools are just chosen as the face.
					if (Arcade.isGame(id)) Arcade.start(id);
					pendingQuickTool = id;
					chooseFace(id, labels.get(index));
					showTab("FACE");
				}).setNegativeButton("Close", null).show();
	}

	/**
	 * Leave a temporary tool and go back to the face shown before it, or to the
	 * last face, falling back to "smart" when that face is missing or invalid.
	 */
	static void returnFromQuickTool(Context context) {
		Store current = new Store(context);
		String lastFace = current.preferences().getString("quickTool.lastFace", "smart");
		boolean transient_ = current.preferences().getBoolean("quickTool.active", false);
		// During a run, go back to the face saved when the run began, falling back to the last
		// face if none was saved.
		String target = transient_ ? current.preferences().getString("quickTool.previous", lastFace)
				: lastFace;
		// Outside a run, a last face equal to the current one would change nothing, so smart is
		// used instead; a stored null also becomes smart.
		if (target == null || (!transient_ && target.equals(current.face()))) target = "smart";
		try {
			// Built-in faces skip the check; any other id must pass Specs.check, and only its
			// IllegalArgumentException falls back to smart. Other exceptions pass up to the
			// caller.
			if (!Faces.isFace(target)) Specs.check(current, target);
		} catch (IllegalArgumentException invalid) {
			target = "smart";
		}
		// The arcade is released before the face changes, and the compositor is told only after
		// the new face is stored.
		Arcade.release();
		current.setFace(target);
		// Clearing both keys ends the run, so the next quick tool records a fresh face to come
		// back to.
		current.preferences().edit().remove("quickTool.previous").remove("quickTool.active").apply();
		Compositor compositor = Compositor.get(context);
		compositor.primaryChanged();
		compositor.gesturesChanged();
	}

	/** MORE: the quick tools, then one row per page that opens its tab. */
	private View morePanel() {
		LinearLayout box = column();
		box.addView(header(caption("MORE")));
		box.addView(chip("QUICK TOOLS", v -> quickTools()));
		box.addView(gap(14));
		List<View> rooms = new ArrayList<>();
		// page[0] is both the title and the tab name passed to showTab; page[1] is the line under
		// it.
		for (final String[] page : PAGES) {
			TextView title = spaced(page[0], 12, -1, 0.14f);
			title.setTextColor(inverting(-1));
			// The texts take the row's pressed state, so their colours change along with its
			// pressable background.
			title.setDuplicateParentStateEnabled(true);
			TextView line = text(page[1], 9, -5197648);
			line.setTextColor(inverting(-5197648));
			line.setDuplicateParentStateEnabled(true);
			LinearLayout link = column();
			link.addView(title);
			link.addView(gap(3));
			link.addView(line);
			LinearLayout row = row();
			row.setGravity(Gravity.CENTER_VERTICAL);
			row.setBackground(pressable());
			row.setPadding(dp(14), dp(14), dp(14), dp(14));
			row.addView(link, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
			row.addView(gap(10));
			View forward = caret(true, -5197648);
			forward.setRotation(90);
			row.addView(forward);
			row.setOnClickListener(v -> showTab(page[0]));
			rooms.add(row);
		}
		grid(box, rooms, 1);
		return box;
	}

	/**
	 * Describe the local agent bridge with copyable command examples.
	 */
	private View agentPanel() {
		LinearLayout box = column();
		box.addView(header(caption("AGENT API")));
		box.addView(gap(6));
		box.addView(text("The local HTTP bridge at 127.0.0.1:8765 accepts text, pixel art, animations, faces and settings from Claude Code in Termux, scripts and Tasker. The original bin/glyph commands and bin/glyph-hook session integration are available. Configure what each session event shows under More \u2192 Moments.", 9, -6908266));
		box.addView(gap(12));
		box.addView(text("The /v1 API adds glyph creation: preview with the app renderer, validate a draft, review it and save a revision. Preview does not play on the phone. Saving does not assign or play the glyph.", 9, -5197648));
		box.addView(gap(12));
		box.addView(text("Connect an MCP client with tools/glyph-mcp.py from the repository. It exposes discovery, preview, validation, draft/review/save, preferences and manual tool controls. The adapter connects to the local bridge. Automatic switching and Advanced configuration follow the same upgrade rules as the app.", 9, -5197648));
		box.addView(gap(12));
		String[][] examples = {
				{"glyph text OK", "Show a short message"},
				{"glyph scroll \"tests passed\"", "Scroll a longer message"},
				{"glyph anim pulse --then clear", "Play an animation, then return to the current face"},
				{"glyph primary analog", "Select a face"},
				{"glyph face url https://... --every 15", "Read a URL on a face"},
				{"glyph focus 25", "Start a 25-minute focus timer"},
				{"glyph person add Mum heart", "Assign a visual ringtone to a person"},
				{"GET /v1/capabilities", "Discover supported bounds and operations"},
				{"POST /v1/preview", "Preview a face, animation or layer without playback"},
				{"POST /v1/drafts", "Create a separate editable draft"},
				{"POST /v1/validate", "Check an exact draft revision"},
				{"POST /v1/save", "Save an immutable revision, without assignment or playback"},
				{"GET /v1/states", "Inspect states and remembered presentation choices"},
				{"GET /v1/tools", "Inspect games and their committed outcomes without rerolling"},
				{"python tools/glyph-mcp.py", "Start the MCP stdio adapter on the machine with bridge access"},
				{"GET /help", "All HTTP commands, including the original bin/glyph integration"}
		};
		List<View> cards = new ArrayList<>();
		for (String[] item : examples) {
			LinearLayout card = column();
			card.setBackground(outline());
			card.setPadding(dp(12), dp(10), dp(12), dp(10));
			card.addView(text(item[0], 13, -1));
			card.addView(gap(3));
			card.addView(text(item[1], 9, -6908266));
			card.setOnClickListener(v -> {
				ClipboardManager copied = getSystemService(ClipboardManager.class);
				if (copied != null) copied.setPrimaryClip(ClipData.newPlainText("glyph", item[0]));
				flash(-1, "copied");
			});
			cards.add(card);
		}
		grid(box, cards, 1);
		box.addView(gap(14));
		box.addView(chip("COPY THE API URL", v -> {
			ClipboardManager copied = getSystemService(ClipboardManager.class);
			if (copied != null) copied.setPrimaryClip(ClipData.newPlainText("bridge", "http://127.0.0.1:8765"));
			flash(-1, "copied http://127.0.0.1:8765");
		}), new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		return box;
	}

	/** The games hub: quick tools, an intro, the game tiles (filled by showGames) and a way back to smart. */
	private View gamesPanel() {
		LinearLayout box = column();
		box.addView(header(caption("GAMES")));
		box.addView(chip("QUICK TOOLS", v -> quickTools()));
		box.addView(gap(6));
		box.addView(text("Shake for a random answer or result, or tilt to play Racer and Catch. Open a game here for one use, or add it to your face rotation.",
				13, -5197648));
		box.addView(gap(14));
		box.addView(gamesList = column());
		box.addView(gap(18));
		box.addView(chip("RETURN TO SMART", v -> { chooseFace("smart", "smart"); showTab("FACE"); }),
				new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		return box;
	}

	/** Rebuild the hub's contents: one tile per game, then, for a chosen random tool,
	 * its description, its action button, its current result and its editor. */
	private void showGames(JSONObject info) {
		String chosen = info.optString("primary", "smart");
		List<View> tiles = new ArrayList<>();
		JSONArray members = info.optJSONArray("faces");
		// A missing faces array gives an empty grid, but the old tiles are still cleared below.
		for (int i = 0; members != null && i < members.length(); i++) {
			String id = members.optString(i);
			if (Arcade.isGame(id))
				tiles.add(faceTile(id, id.equals("racer") ? "GLYPH RACER" : "GLYPH CATCH",
						"tilt to play", chosen));
			else if (Games.isGame(id))
				tiles.add(faceTile(id,
						RandomToolCatalog.get(id).label.toUpperCase(Locale.ROOT),
						RandomToolCatalog.get(id).shakeHint, chosen));
		}
		// Removing old views first keeps repeated refreshes from stacking tiles.
		gamesList.removeAllViews();
		// Three columns on wide screens, two otherwise.
		grid(gamesList, tiles, wide ? 3 : 2);
		// The extra section appears only when the primary face is a random tool, not an arcade
		// game.
		if (Games.isGame(chosen)) {
			gamesList.addView(gap(18));
			gamesList.addView(text(RandomToolCatalog.get(chosen).description, 9, -5197648));
			gamesList.addView(chip(RandomToolCatalog.get(chosen).actionLabel.toUpperCase(Locale.ROOT), v -> {
				// Roll with the current time, wake the compositor, then refresh so the new result
				// text is shown.
				Games.roll(chosen, System.currentTimeMillis());
				Compositor.get(this).poke();
				refresh();
			}));
			gamesList.addView(text(Games.words(chosen, System.currentTimeMillis()), 13, -1));
			gamesList.addView(GamesUi.editor(this, new Store(this), chosen, () -> {
				Compositor.get(this).primaryChanged();
				Compositor.get(this).gesturesChanged();
				refresh();
			}));
		}
	}

	/** ANIMATIONS: the animation list, the showreel buttons and the scrolling message. */
	private View playPanel() {
		LinearLayout box = column();
		box.addView(header(playHeader = caption("ANIMATIONS")));
		box.addView(gap(6));
		box.addView(text("Preview an animation here, or choose one in People as a caller's visual ringtone.", 13,
				-5197648));
		box.addView(gap(10));
		box.addView(chip("ASSIGN TO A CALLER", v -> showTab("PEOPLE")),
				new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		box.addView(gap(14));
		box.addView(playList = column());
		box.addView(gap(14));
		LinearLayout reel = row();
		reel.addView(chip("SHOWREEL", v -> send("/showreel")), share());
		reel.addView(chip("SAVED ONLY", v -> send("/showreel?only=designs")), share());
		box.addView(reel);
		box.addView(gap(28));
		box.addView(messageSection());
		return box;
	}

	/** The message field with its speed choices and the loop toggle. */
	private View messageSection() {
		LinearLayout box = column();
		box.addView(header(caption("MESSAGE")));
		box.addView(gap(8));
		box.addView(withButton(message = field("words to scroll"), chip("SEND", v -> sendMessage())));
		box.addView(gap(12));
		// The section can be built again; clearing first keeps chip indexes lined up with SPEEDS
		// instead of piling old chips in front.
		speedChips.clear();
		LinearLayout options = row();
		for (int i = 0; i < SPEEDS.length; i++) {
			int ms = SPEEDS[i];
			TextView pick = toggle(SPEED_LABELS[i], v -> chooseSpeed(ms));
			// The chip matching the current speed starts selected, so a rebuild keeps the choice.
			pick.setSelected(ms == speed);
			speedChips.add(pick);
			if (i > 0) options.addView(gap(10));
			options.addView(pick, share());
		}
		options.addView(gap(10));
		// LOOP only flips the local flag; it takes effect at the next SEND.
		TextView loop = toggle("LOOP", null);
		loop.setSelected(looping);
		loop.setOnClickListener(v -> {
			looping = !looping;
			loop.setSelected(looping);
		});
		options.addView(loop, share());
		box.addView(options);
		return box;
	}

	private void chooseSpeed(int ms) {
		speed = ms;
		// Chip i stands for SPEEDS[i], so chips must be added in SPEEDS order and the list must
		// hold nothing else, or the wrong chip lights up.
		for (int i = 0; i < speedChips.size(); i++) speedChips.get(i).setSelected(SPEEDS[i] == ms);
	}

	private void sendMessage() {
		// Trimming means a message of only spaces is refused as empty.
		String words = message.getText().toString().trim();
		if (words.isEmpty()) {
			flash(-2680543, "type a message first");
			return;
		}
		// For example, FAST with looping gives /text?scroll=1&speed=40&loop=1, and the trimmed
		// words go as the body.
		post("/text?scroll=1&speed=" + speed + "&loop=" + (looping ? 1 : 0), words,
				answer -> flash(-1, looping ? "scrolling - tap stop to end" : "sent"));
	}

	/** DRAW: the pad beside (wide) or above its tools, with the drawing note on top. */
	private View drawPanel() {
		// Each build makes a new pad, and the pad field then points at it for clear, fit, show and
		// save.
		pad = new GlyphGridView(this);
		pad.setMaxSize(dp(200));
		TextView padHint = text("tap to light, tap again to rub out\npinch to zoom, double tap to reset", 9,
				-6908266);
		if (!wide) padHint.setGravity(Gravity.CENTER_HORIZONTAL);
		LinearLayout padColumn = column();
		padColumn.addView(pad, new LinearLayout.LayoutParams(dp(200), LinearLayout.LayoutParams.WRAP_CONTENT));
		padColumn.addView(gap(10));
		padColumn.addView(padHint);
		LinearLayout tools = column();
		tools.addView(header(caption("FROM TEXT")));
		tools.addView(gap(8));
		tools.addView(withButton(textInput = field("words to render"), chip("RENDER", v -> fromText())));
		tools.addView(gap(20));
		tools.addView(header(caption("SAVE AS")));
		tools.addView(gap(8));
		tools.addView(withButton(designName = field("name this design"), chip("SAVE", v -> saveDesign())));
		tools.addView(gap(20));
		LinearLayout actions = row();
		actions.addView(chip("SHOW ON GLYPH", v -> post("/frame", pixels(), null)), share());
		actions.addView(gap(10));
		actions.addView(chip("CLEAR PAD", v -> pad.clear()), share());
		actions.addView(gap(10));
		actions.addView(chip("FIT", v -> pad.resetZoom()), share());
		tools.addView(actions);
		tools.addView(gap(26));
		tools.addView(savedSection());
		tools.addView(gap(26));
		tools.addView(exchangeSection());
		LinearLayout body = wide ? row() : column();
		if (wide) {
			body.addView(padColumn);
			body.addView(gap(28));
			body.addView(tools, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
		} else {
			padColumn.setGravity(Gravity.CENTER_HORIZONTAL);
			body.addView(padColumn, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT));
			body.addView(gap(24));
			body.addView(tools);
		}
		drawingNote = text("", 9, -1);
		drawingNote.setBackground(outline());
		drawingNote.setPadding(dp(12), dp(10), dp(12), dp(10));
		LinearLayout box = column();
		box.addView(drawingNote, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));
		box.addView(body);
		// The note's layout params exist only once it has been added to the box above, so this
		// call must come after that addView; called earlier, the cast would get null and setting
		// the margin would fail.
		showDrawingNote();
		return box;
	}

	/** Shows the note only while drawing a glyph for someone; an empty name means an unnamed person. */
	private void showDrawingNote() {
		// Before drawPanel has built the note there is nothing to update.
		if (drawingNote == null) return;
		// A null name means no drawing is under way; an empty name still shows the note, for an
		// unnamed person.
		boolean drawing = drawingFor != null;
		drawingNote.setVisibility(drawing ? View.VISIBLE : View.GONE);
		if (!drawing) return;
		drawingNote.setText((drawingFor.isEmpty() ? "drawing a glyph for someone" : "drawing " + drawingFor + "'s glyph")
				+ " - name it and tap SAVE, and it is theirs. Any other tab gives it up.");
		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) drawingNote.getLayoutParams();
		params.bottomMargin = dp(18);
	}
}
