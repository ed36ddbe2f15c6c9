/*
 * Holds a banner configuration parsed from JSON and answers what the banner should show and where
 * its jump button leads. Values arrive either through plain Gson reflection in the static
 * fromJson, or through the tag-based fromJson and toJson pair. In that pair, a FieldTagReader or
 * FieldTagWriter maps each JSON property to a small integer tag, and fromJsonField or toJsonBody
 * handles each tag by hand. Both directions use the same tag number for the same field, so what
 * toJsonBody writes is read back into the same fields. Once the fields are filled, callers read
 * the isShow methods and getJumpDeepLinkUri, and getJumpDeepLinkUri may store a default into
 * commonParam.
 */
package cn.norvavio.moffice.plugin.flavor.logic;

import android.net.Uri;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.TypeAdapter;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;
import com.plugin.AdapterValidator;
import com.plugin.FieldTagReader;
import com.plugin.FieldTagWriter;

import java.io.IOException;
import java.lang.reflect.Type;
import java.lang.reflect.TypeVariable;
import java.util.List;

public class BannerBean {
    /**
     * Start of every jump link; the ability value is appended directly after it.
     */
    private static final String WPS_DEEPLINK_PREFIX = "wpsoffice://ability.norvavio.cn/mobile_avocado_ck?ability=";

    /**
     * Fallback for the common query part, used and stored into commonParam when that field is
     * empty.
     */
    private static final String WPS_DEEPLINK_COMMON_DEFAULT = "_business_id=wpsLite";

    /**
     * Read and written through the BannerBeanassemblyTypeTypeToken adapter, so Gson keeps the
     * String element type.
     */
    @SerializedName("assembly_type")
    public List<String> assemblyType = null;

    /**
     * Master flag: every isShow check returns false while it is false.
     */
    @SerializedName("switch")
    public boolean switchType = false;

    @SerializedName("show_time")
    public int showTime = 0;

    @SerializedName("display_duration")
    public int displayDuration = 0;

    public int weight = 10;

    @SerializedName("img_url")
    public String imageUrl = null;

    public String title = null;

    public String subtitle = null;

    /**
     * Defaults to true, and a JSON null leaves it true because the null branch only consumes the
     * token.
     */
    @SerializedName("close_button")
    public boolean closeButton = true;

    @SerializedName("jump_button")
    public boolean jumpButton = false;

    /**
     * Placed right after the link prefix; the jump button is shown only when it is non-empty.
     */
    public String ability = null;

    /**
     * Goes after the ability in the link; when empty at link-building time it is replaced by the
     * default.
     */
    @SerializedName("common_param")
    public String commonParam = null;

    /**
     * Optional last query part; it is left out of the link when empty.
     */
    @SerializedName("business_param")
    public String businessParam = null;

    /**
     * Parses with a new default Gson instance; because BannerBean has a no-argument constructor,
     * keys missing from the JSON keep the field defaults.
     */
    public static BannerBean fromJson(String json) {
        return new Gson().fromJson(json, BannerBean.class);
    }

    /**
     * Despite its name, returns a new instance on each call, not a shared one.
     */
    public static BannerBean getInstance() {
        return new BannerBean();
    }

    /**
     * Expects the reader at an object start; each property becomes a tag through fieldTagReader,
     * and fromJsonField must consume exactly its value so the loop stays aligned for the next
     * property.
     */
    public void fromJson(Gson gson, JsonReader jsonReader, FieldTagReader fieldTagReader) throws IOException {
        jsonReader.beginObject();
        while (jsonReader.hasNext()) {
            int tag = fieldTagReader.readTag(jsonReader);
            fromJsonField(gson, jsonReader, tag);
        }
        jsonReader.endObject();
    }

    protected void fromJsonField(Gson gson, JsonReader jsonReader, int fieldTag) throws IOException {
        while (true) {
            // Peeked once before branching so each field can take its null path; the value itself
            // is still unread.
            boolean isNil = jsonReader.peek() == JsonToken.NULL;
            if (fieldTag != 0) {
                if (fieldTag != 3) {
                    if (fieldTag != 10) {
                        if (fieldTag != 5) {
                            if (fieldTag != 6) {
                                if (fieldTag != 7) {
                                    if (fieldTag != 8) {
                                        if (fieldTag != 12) {
                                            if (fieldTag != 13) {
                                                // This check guards only the nested tests for
                                                // weight, title, subtitle and ability; when @Expose
                                                // is required, those tags drop straight to
                                                // skipValue.
                                                if (!gson.excluder.requireExpose)
                                                    if (fieldTag != 1) {
                                                        if (fieldTag != 2) {
                                                            if (fieldTag != 4 && fieldTag != 9) {
                                                                if (fieldTag != 11) {
                                                                    if (fieldTag == 14) {
                                                                        if (isNil) {
                                                                            this.ability = null;
                                                                            jsonReader.nextNull();
                                                                            return;
                                                                        }
                                                                        // Strings and numbers come back as text from
                                                                        // nextString, and a boolean becomes its text, so a
                                                                        // JSON false gives the string false.
                                                                        this.ability = (jsonReader.peek() != JsonToken.BOOLEAN) ? jsonReader.nextString() : Boolean.toString(jsonReader.nextBoolean());
                                                                        return;
                                                                    }
                                                                } else {
                                                                    if (isNil) {
                                                                        this.subtitle = null;
                                                                        jsonReader.nextNull();
                                                                        return;
                                                                    }
                                                                    this.subtitle = (jsonReader.peek() != JsonToken.BOOLEAN) ? jsonReader.nextString() : Boolean.toString(jsonReader.nextBoolean());
                                                                    return;
                                                                }
                                                            } else {
                                                                continue;
                                                            }
                                                        } else {
                                                            if (isNil) {
                                                                this.title = null;
                                                                jsonReader.nextNull();
                                                                return;
                                                            }
                                                            this.title = (jsonReader.peek() != JsonToken.BOOLEAN) ? jsonReader.nextString() : Boolean.toString(jsonReader.nextBoolean());
                                                            return;
                                                        }
                                                    } else {
                                                        // A null weight is consumed, but weight keeps its
                                                        // earlier value, 10 by default.
                                                        if (isNil) {
                                                            jsonReader.nextNull();
                                                            return;
                                                        }
                                                        try {
                                                            // nextInt also accepts a quoted number such as "5";
                                                            // text like "abc" or a fraction like 2.5 ends as a
                                                            // JsonSyntaxException.
                                                            this.weight = jsonReader.nextInt();
                                                            return;
                                                        } catch (NumberFormatException e) {
                                                            throw new JsonSyntaxException(e);
                                                        }
                                                    }
                                                jsonReader.skipValue();
                                                return;
                                            }

                                            if (isNil) {
                                                jsonReader.nextNull();
                                                return;
                                            }
                                            // Null was handled just above, so the Boolean this
                                            // adapter returns is unboxed into the primitive field.
                                            TypeAdapter<Boolean> jumpButtonAdapter = gson.getAdapter(Boolean.class);
                                            this.jumpButton = jumpButtonAdapter.read(jsonReader);
                                            return;
                                        }
                                        if (isNil) {
                                            this.assemblyType = null;
                                            jsonReader.nextNull();
                                            return;
                                        }
                                        // The token subclass carries the full List<String> type,
                                        // so Gson picks a collection adapter that reads each
                                        // element as a String.
                                        TypeAdapter<List<String>> typeAdapter = gson.getAdapter(new BannerBeanassemblyTypeTypeToken());
                                        this.assemblyType = typeAdapter.read(jsonReader);
                                        return;
                                    }
                                    if (isNil) {
                                        this.imageUrl = null;
                                        jsonReader.nextNull();
                                        return;
                                    }
                                    this.imageUrl = (jsonReader.peek() != JsonToken.BOOLEAN) ? jsonReader.nextString() : Boolean.toString(jsonReader.nextBoolean());
                                    return;
                                }
                                if (isNil) {
                                    this.businessParam = null;
                                    jsonReader.nextNull();
                                    return;
                                }
                                this.businessParam = (jsonReader.peek() != JsonToken.BOOLEAN) ? jsonReader.nextString() : Boolean.toString(jsonReader.nextBoolean());
                                return;
                            }
                            if (isNil) {
                                jsonReader.nextNull();
                                return;
                            }
                            TypeAdapter<Boolean> closeButtonAdapter = gson.getAdapter(Boolean.class);
                            this.closeButton = closeButtonAdapter.read(jsonReader);
                            return;
                        }
                        if (isNil) {
                            this.commonParam = null;
                            jsonReader.nextNull();
                            return;
                        }
                        this.commonParam = (jsonReader.peek() != JsonToken.BOOLEAN) ? jsonReader.nextString() : Boolean.toString(jsonReader.nextBoolean());
                        return;
                    }
                    if (isNil) {
                        jsonReader.nextNull();
                        return;
                    }
                    try {
                        this.displayDuration = jsonReader.nextInt();
                        return;
                    } catch (NumberFormatException e) {
                        throw new JsonSyntaxException(e);
                    }
                }
                if (isNil) {
                    jsonReader.nextNull();
                    return;
                }
                TypeAdapter<Boolean> switchTypeAdapter = gson.getAdapter(Boolean.class);
                this.switchType = switchTypeAdapter.read(jsonReader);
                return;
            }
            if (isNil) {
                jsonReader.nextNull();
                return;
            }
            try {
                this.showTime = jsonReader.nextInt();
                return;
            } catch (NumberFormatException e) {
                throw new JsonSyntaxException(e);
            }
        }
    }

    /**
     * Builds prefix + ability + & + commonParam, then & + businessParam when that is non-empty.
     * For example, ability scan, an empty commonParam and businessParam id=7 give the prefix
     * followed by scan&_business_id=wpsLite&id=7. A null ability is appended as the text null.
     */
    public Uri getJumpDeepLinkUri() {
        StringBuilder sb = new StringBuilder();
        sb.append(WPS_DEEPLINK_PREFIX);
        sb.append(this.ability);
        // Writes the default back into the field, so later calls and later toJson output see it
        // instead of the empty value.
        if (TextUtils.isEmpty(this.commonParam)) {
            this.commonParam = WPS_DEEPLINK_COMMON_DEFAULT;
        }
        sb.append("&");
        sb.append(this.commonParam);
        if (!TextUtils.isEmpty(this.businessParam)) {
            sb.append("&");
            sb.append(this.businessParam);
        }
        return Uri.parse(sb.toString());
    }

    /**
     * Needs both the switch and a non-empty title; the image and subtitle checks below follow the
     * same pattern with their own field.
     */
    public boolean isShowBanner() {
        return (this.switchType && !TextUtils.isEmpty(this.title));
    }

    public boolean isShowImage() {
        return (this.switchType && !TextUtils.isEmpty(this.imageUrl));
    }

    /**
     * Needs the switch, the jumpButton flag and a non-empty ability, which getJumpDeepLinkUri puts
     * after the prefix.
     */
    public boolean isShowJumpButton() {
        return (this.switchType && this.jumpButton && !TextUtils.isEmpty(this.ability));
    }

    public boolean isShowSubtitle() {
        return (this.switchType && !TextUtils.isEmpty(this.subtitle));
    }

    /**
     * Serializes with a new default Gson, separate from the tag-based toJson below.
     */
    public String toJson() {
        return new Gson().toJson(this);
    }

    /**
     * Writes one JSON object; toJsonBody emits a tag and then a value for each field, using the
     * same tag numbers that fromJsonField reads.
     */
    public void toJson(Gson gson, JsonWriter jsonWriter, FieldTagWriter fieldTagWriter) throws IOException {
        jsonWriter.beginObject();
        toJsonBody(gson, jsonWriter, fieldTagWriter);
        jsonWriter.endObject();
    }

    protected void toJsonBody(Gson gson, JsonWriter jsonWriter, FieldTagWriter fieldTagWriter) throws IOException {
        TypeToken<List<String>> typeToken;
        List<String> list;
        Type type;
        // A BannerBean can never be the same object as its list, so this test always passes and
        // assemblyType is written even when null.
        if (this != this.assemblyType) {
            fieldTagWriter.writeTag(jsonWriter, 12);
            typeToken = new BannerBeanassemblyTypeTypeToken();
            list = this.assemblyType;
            type = typeToken.getType();
            Type adapterType = type;
            // The token's type is parameterized, not a Class, TypeVariable or Object, so
            // adapterType stays the declared List<String> type and the runtime-class swap is not
            // taken.
            if (list != null)
                if (type == Object.class || type instanceof TypeVariable || type instanceof Class)
                    adapterType = list.getClass();
            TypeAdapter<List<String>> typeAdapter = (TypeAdapter) gson.getAdapter(TypeToken.get(adapterType));
            // This only matters when a runtime-class adapter was picked: if AdapterValidator
            // rejects it but accepts the declared-type adapter, the declared one is used.
            if (type != adapterType && !AdapterValidator.isValid(typeAdapter)) {
                TypeAdapter<List<String>> declaredAdapter = gson.getAdapter(typeToken);
                if (AdapterValidator.isValid(declaredAdapter)) {
                    typeAdapter = declaredAdapter;
                }
            }
            typeAdapter.write(jsonWriter, list);
        }
        // Primitive fields need no null handling and are written every time.
        fieldTagWriter.writeTag(jsonWriter, 3);
        jsonWriter.value(this.switchType);
        fieldTagWriter.writeTag(jsonWriter, 0);
        jsonWriter.value(Integer.valueOf(this.showTime));
        fieldTagWriter.writeTag(jsonWriter, 10);
        jsonWriter.value(Integer.valueOf(this.displayDuration));
        // Same @Expose gate as in fromJsonField, so weight, title, subtitle and ability are
        // written only when they would also be read back.
        if (!gson.excluder.requireExpose) {
            fieldTagWriter.writeTag(jsonWriter, 1);
            jsonWriter.value(Integer.valueOf(this.weight));
        }
        // Like the list check above, this identity test always passes for a String field, so
        // imageUrl is written even when null.
        if ((Object) this != this.imageUrl) {
            fieldTagWriter.writeTag(jsonWriter, 8);
            jsonWriter.value(this.imageUrl);
        }
        if ((Object) this != this.title && !gson.excluder.requireExpose) {
            fieldTagWriter.writeTag(jsonWriter, 2);
            jsonWriter.value(this.title);
        }
        if ((Object) this != this.subtitle && !gson.excluder.requireExpose) {
            fieldTagWriter.writeTag(jsonWriter, 11);
            jsonWriter.value(this.subtitle);
        }
        fieldTagWriter.writeTag(jsonWriter, 6);
        jsonWriter.value(this.closeButton);
        fieldTagWriter.writeTag(jsonWriter, 13);
        jsonWriter.value(this.jumpButton);
        if ((Object) this != this.ability && !gson.excluder.requireExpose) {
            fieldTagWriter.writeTag(jsonWriter, 14);
            jsonWriter.value(this.ability);
        }
        if ((Object) this != this.commonParam) {
            fieldTagWriter.writeTag(jsonWriter, 5);
            jsonWriter.value(this.commonParam);
        }
        if ((Object) this != this.businessParam) {
            fieldTagWriter.writeTag(jsonWriter, 7);
            jsonWriter.value(this.businessParam);
        }
    }
}
