/*
 * Builds the advanced settings screens as plain Android views. panel turns a settings JSON object
 * into a column with the low-battery level, the priority order and per-state night dimming
 * schedules, and choice offers a spinner of face variants for one state. Each button packs its
 * fields into a small JSONObject and hands it to the caller's Submit, wrapped so the settings
 * revision travels with it. Parsing and validation errors become toasts through attempt. The two
 * static fields remember the last dimming state and scope for later panels in the same process.
 */
package dev.cyvelio;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class AdvancedUi {
    /**
     * Receives one partial settings change; each button sends only the keys it edits.
     */
    interface Submit { void save(JSONObject input); }
    private AdvancedUi(){}

    /**
     * Scope spinner index: 0 edits the schedule shared by all faces, 1 the selected face's own
     * schedule; static, so a later panel reopens on the scope used last.
     */
    private static int lastScheduleScope;
    /**
     * Id of the dimming state picked last; a later panel reselects it if its states list still has
     * that id.
     */
    private static String lastScheduleState="charging";

    /**
     * Every listener closes over this settings snapshot, so order swaps and the revision sent are
     * based on it rather than on later changes.
     */
    static View panel(Context c, JSONObject settings, Submit save) {
        // Every save carries the settings revision this panel was built from.
        Submit guarded=input->{try{input.put("expectedRevision",settings.optLong("revision",0));save.save(input);}
            catch(JSONException e){throw new IllegalArgumentException(e);}};
        LinearLayout out=column(c); label(out,"Advanced",22);
        label(out,"Choose what appears first when several things happen. Set quieter brightness for the hours you choose.",15);
        // Starts at the stored level, or 15 when there is none; empty or non-numeric text makes
        // parseInt throw, which attempt shows as a toast.
        label(out,"Show low battery at (%)",16); EditText battery=field(out,String.valueOf(settings.optInt("lowBatteryLevel",15)),"1–99");
        battery.setInputType(InputType.TYPE_CLASS_NUMBER);
        button(out,"Save battery level",v->attempt(c,()->guarded.save(new JSONObject().put("lowBatteryLevel",
                Integer.parseInt(battery.getText().toString())))));

        label(out,"What appears first",18);
        JSONArray order=settings.optJSONArray("order");
        // One numbered row per id; position is copied into an effectively final local so each
        // button keeps its own index, and with no order array only the heading appears.
        for(int i=0;order!=null&&i<order.length();i++){int position=i;String id=order.optString(i);
            LinearLayout row=new LinearLayout(c);row.setOrientation(LinearLayout.HORIZONTAL);
            TextView label=new TextView(c);label.setText((i+1)+". "+friendly(id));style(label);label.setPadding(0,dp(c,12),dp(c,8),dp(c,12));
            row.addView(label,new LinearLayout.LayoutParams(0,LinearLayout.LayoutParams.WRAP_CONTENT,1));Button up=new Button(c);up.setText("↑");styleButton(up);
            up.setContentDescription("Move "+friendly(id)+" up");
            // The first row has nothing above it, which also keeps position-1 from being -1.
            up.setEnabled(position>0);
            // Copies the array through its JSON text so the swap never alters the snapshot, then
            // sends the whole order: [call, glance, battery] with up pressed on battery (position
            // 2) sends [call, battery, glance].
            up.setOnClickListener(v->attempt(c,()->{JSONArray next=new JSONArray(order.toString());
                Object before=next.get(position-1);next.put(position-1,id);next.put(position,before);guarded.save(new JSONObject().put("order",next));}));
            row.setGravity(Gravity.CENTER_VERTICAL);row.addView(up);out.addView(row);}

        label(out,"Night dimming",18);
        label(out,"Charging starts dimming at 22:00 by default and returns to normal at 06:00. Other schedules start off. Times follow the phone’s time zone.",15);
        JSONArray states=settings.optJSONArray("states"); ArrayList<String> ids=new ArrayList<>(); ArrayList<String> names=new ArrayList<>();
        // ids and names stay index-aligned with states, so one spinner position picks the same
        // entry in all three.
        for(int i=0;states!=null&&i<states.length();i++){String id=states.optJSONObject(i).optString("id");ids.add(id);names.add(friendly(id));}
        label(out,"Choose what to dim",15); Spinner pick=picker(c,names.toArray(new String[0])); out.addView(pick);
        LinearLayout editor=column(c); out.addView(editor);
        pick.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
            @Override public void onNothingSelected(AdapterView<?> p){}
            @Override public void onItemSelected(AdapterView<?> p,View v,int i,long id){
                // Each selection discards the previous editor and records the state id for later
                // panels.
                editor.removeAllViews(); JSONObject state=states.optJSONObject(i); lastScheduleState=state.optString("id");
                label(editor,"Apply schedule to",15); Spinner scope=picker(c,new String[]{"All faces for "+friendly(state.optString("id")),"This face: "+friendly(state.optString("selected"))});
                // The scope spinner starts on the scope used last; its listener rebuilds the
                // schedule fields for whichever scope it reports and records it.
                editor.addView(scope); scope.setSelection(lastScheduleScope); LinearLayout details=column(c); editor.addView(details);
                scope.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
                    @Override public void onNothingSelected(AdapterView<?> p){}
                    @Override public void onItemSelected(AdapterView<?> p,View v,int s,long id){
                        // Only s==1, the "This face" entry, edits and saves a per-face schedule.
                        lastScheduleScope=s; details.removeAllViews(); scheduleEditor(details,state,s==1,guarded);}});
            }});
        // A remembered state missing from this settings object leaves the spinner on its first
        // entry.
        int saved=ids.indexOf(lastScheduleState);
        if(saved>=0)pick.setSelection(saved);
        return out;
    }

    private static void scheduleEditor(LinearLayout out,JSONObject state,boolean faceOnly,Submit save){
        Context c=out.getContext(); String selected=state.optString("selected");
        JSONObject schedule=faceOnly?state.optJSONObject("schedule"):state.optJSONObject("baseSchedule");
        // When baseSchedule is absent, the all-faces editor shows the state's schedule instead.
        if(schedule==null)schedule=state.optJSONObject("schedule");
        label(out,faceOnly?(state.optBoolean("scheduleOverridden")
                ?"This face has its own schedule.":"This face uses the same schedule as the other faces. Save below to give it its own hours.")
                :"This schedule is used by all faces unless you give one its own hours.",15);
        Switch enabled=new Switch(c);enabled.setText("Dim on a schedule");style(enabled);enabled.setThumbTintList(tint());enabled.setTrackTintList(ColorStateList.valueOf(0xFF777777));enabled.setPadding(0,dp(c,8),0,dp(c,12));
        enabled.setChecked(schedule.optBoolean("enabled"));out.addView(enabled);
        label(out,"Start time (24-hour)",15);EditText from=field(out,time(schedule.optInt("from")),"22:00");
        label(out,"End time (24-hour)",15);EditText to=field(out,time(schedule.optInt("to")),"06:00");
        // wire is brightness on a 0–4095 scale shown as a two-decimal percent: the default 48
        // shows as 48*100/4095 = 1.17.
        label(out,"Dim brightness (%)",15);EditText power=field(out,String.format(Locale.US,"%.2f",schedule.optInt("wire",48)*100.0/4095),"1.17");
        button(out,faceOnly?"Save schedule for this face":"Save schedule for all faces",v->attempt(c,()->{
            double p=Double.parseDouble(power.getText().toString());
            if(!Double.isFinite(p)||p<=0||p>100)throw new IllegalArgumentException("Brightness must be greater than 0 and at most 100%");
            // minutes throws on a malformed time before anything is sent; the percent converts
            // back with a floor of 1, so 1.17 gives round(47.91) = 48, 100 gives 4095, and 0.01
            // would round to 0 and becomes 1.
            JSONObject input=new JSONObject().put("state",state.getString("id")).put("schedule",new JSONObject()
                    .put("enabled",enabled.isChecked()).put("from",minutes(from.getText().toString()))
                    .put("to",minutes(to.getText().toString()))
                    .put("wire",Math.max(1,Math.round(p*4095/100))));
            // Only a per-face save names the variant; without it the schedule goes to the whole
            // state.
            if(faceOnly)input.put("scheduleVariant",selected); save.save(input);
        }));
        // Offered only for a face with its own schedule; it sends an explicit JSON null as that
        // variant's schedule, the button's way back to the state's schedule.
        if(faceOnly&&state.optBoolean("scheduleOverridden"))
            button(out,"Use this state's schedule",v->attempt(c,()->save.save(new JSONObject()
                    .put("state",state.getString("id")).put("scheduleVariant",selected).put("schedule",JSONObject.NULL))));
    }

    static View choice(Context c, Store store, String state, Runnable changed) {
        LinearLayout out=column(c); label(out,"Face for "+friendly(state),16);
        String[] ids=Variants.ids(state);
        String[] names=Arrays.stream(ids).map(id->choiceLabel(state,id)).toArray(String[]::new);
        Spinner spinner=picker(c,names);
        // An unknown stored variant gives indexOf -1, which Math.max turns into the first entry.
        spinner.setSelection(Math.max(0,Arrays.asList(ids).indexOf(store.variant(state))));
        out.addView(spinner);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
            @Override public void onNothingSelected(AdapterView<?> p){}
            @Override public void onItemSelected(AdapterView<?> p,View v,int s,long id){
                // Writes and runs changed only when the picked id differs from the stored one, so
                // reporting the already stored variant, such as on first display, does nothing.
                if(!store.variant(state).equals(ids[s])){store.variant(state,ids[s]);changed.run();}
            }});
        return out;
    }

    /**
     * Only these four states have custom wording; there the id "alternate" gets the second text
     * and any other id the first.
     */
    private static String choiceLabel(String state,String id){
        boolean alt=id.equals("alternate");
        switch(state){
            case "forecast":return alt?"Precipitation chance (%)":"Forecast condition and temperature";
            case "rain":return alt?"Rain label and estimated minutes":"Estimated minutes (~M)";
            case "airquality":return alt?"Category and US AQI":"Air waves and US AQI";
            case "wind":return alt?"Wind gusts (MPH)":"Direction and speed (MPH)";
            default:return friendly(id);
        }
    }

    private static LinearLayout column(Context c){LinearLayout out=new LinearLayout(c);out.setOrientation(LinearLayout.VERTICAL);out.setPadding(dp(c,8),dp(c,12),dp(c,8),dp(c,12));return out;}

    /**
     * This padding is in raw pixels, unlike the dp padding elsewhere.
     */
    private static void label(LinearLayout p,String s,float size){TextView text=new TextView(p.getContext());text.setText(s);style(text);text.setTextSize(size);text.setPadding(0,10,0,8);p.addView(text);} 

    private static EditText field(LinearLayout p,String value,String hint){EditText field=new EditText(p.getContext());style(field);field.setBackgroundTintList(tint());
        field.setHintTextColor(0xFF888888);field.setSingleLine();field.setText(value);field.setHint(hint);p.addView(field);return field;}

    private static void button(LinearLayout p,String text,View.OnClickListener listener){Button button=new Button(p.getContext());button.setText(text);styleButton(button);
        button.setOnClickListener(listener);LinearLayout.LayoutParams params=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);params.topMargin=dp(p.getContext(),8);params.bottomMargin=dp(p.getContext(),8);p.addView(button,params);}

    /**
     * Rounds dp to pixels: 12 dp at density 2.75 gives 33 px.
     */
    private static int dp(Context c,int value){return Math.round(value*c.getResources().getDisplayMetrics().density);}
    private static void style(TextView view){view.setTextColor(Color.WHITE);view.setTypeface(Typeface.MONOSPACE);}
    /**
     * The empty state set matches anything the disabled entry does not, so disabled views are dark
     * grey and all others light grey.
     */
    private static ColorStateList tint(){return new ColorStateList(new int[][]{{-android.R.attr.state_enabled},{}},new int[]{0xFF555555,0xFFDDDDDD});}
    private static void styleButton(Button button){style(button);button.setAllCaps(false);button.setBackgroundTintList(ColorStateList.valueOf(0xFF303030));}
    /**
     * Both the closed spinner and its drop-down rows pass through bigOption, so they share style,
     * size and padding.
     */
    private static Spinner picker(Context c,String[] labels){Spinner spinner=new Spinner(c);spinner.setBackgroundTintList(tint());
        spinner.setPopupBackgroundDrawable(new ColorDrawable(0xFF202020));spinner.setAdapter(new ArrayAdapter<String>(c,android.R.layout.simple_spinner_dropdown_item,labels){
            private View bigOption(View v){TextView text=(TextView)v;style(text);text.setTextSize(15);text.setPadding(dp(c,12),dp(c,16),dp(c,12),dp(c,16));return text;}
            @Override public View getView(int p,View v,ViewGroup g){return bigOption(super.getView(p,v,g));}
            @Override public View getDropDownView(int p,View v,ViewGroup g){return bigOption(super.getDropDownView(p,v,g));}});return spinner;}

    /**
     * Prefixes are peeled first: event and anim name the rest recursively, design and text show it
     * raw, so "event:call" gives "Phone calls event".
     */
    private static String friendly(String id){
        if(id==null||id.isEmpty())return "Default";
        if(id.startsWith("event:"))return friendly(id.substring("event:".length()))+" event";
        if(id.startsWith("design:"))return "Saved glyph: "+id.substring("design:".length());
        if(id.startsWith("anim:"))return "Animation: "+friendly(id.substring("anim:".length()));
        if(id.startsWith("text:"))return "Text: "+id.substring("text:".length());
        switch(id){case "classic":return "Original";case "night":return "Night clock";case "call":return "Phone calls";
            case "glance":return "Unread messages";case "battery":return "Battery";case "lowbattery":return "Low battery";case "url":return "Web feed";
            case "world":return "World clock";case "emergency":return "Emergency alerts";case "focus":return "Focus timer";case "meeting":return "Calendar meeting";
            case "dial":return "Clock dial";case "handset":return "Phone symbol";case "digits":return "Digital time";case "number":return "Number";
            case "word":return "Alert name";case "symbol":return "Short label";case "faces":return "Dice faces";case "label":return "Result name";
            case "pointer":return "Spinning pointer";case "small":return "Small text";default:break;}
        // Other ids in Faces.NAMES use FaceCatalog.label; the rest get _, - and : turned into
        // spaces and a capital first letter, so "low_power" becomes "Low power".
        if(Arrays.asList(Faces.NAMES).contains(id))return FaceCatalog.label(id);
        String words=id.replace('_',' ').replace('-',' ').replace(':',' ');
        return Character.toUpperCase(words.charAt(0))+words.substring(1);
    }

    /**
     * Minutes since midnight to HH:MM: 1320 gives 22:00.
     */
    private static String time(int minutes){return String.format(Locale.US,"%02d:%02d",minutes/60,minutes%60);}
    /**
     * Only two-digit times from 00:00 to 23:59 pass, so 6:00 and 24:00 are rejected; "06:00" gives
     * 360.
     */
    private static int minutes(String value){if(!value.matches("(?:[01][0-9]|2[0-3]):[0-5][0-9]"))throw new IllegalArgumentException("Use a time such as 22:00");
        return Integer.parseInt(value.substring(0,2))*60+Integer.parseInt(value.substring(3));}
    private interface Action{void run()throws Exception;}
    /**
     * Any exception, including one thrown by the Submit callback, becomes a long toast of its
     * message, and the views stay as they are.
     */
    private static void attempt(Context c,Action action){try{action.run();}catch(Exception e){Toast.makeText(c,e.getMessage(),Toast.LENGTH_LONG).show();}}
}
