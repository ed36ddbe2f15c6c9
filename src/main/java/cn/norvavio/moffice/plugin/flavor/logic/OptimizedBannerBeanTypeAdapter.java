/*
 * Gson TypeAdapter for BannerBean that hands the per-field work to the bean's tag-based fromJson
 * and toJson. It passes along the Gson instance and the tag reader and writer supplied at
 * construction.
 */
package cn.norvavio.moffice.plugin.flavor.logic;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;
import com.plugin.FieldTagReader;
import com.plugin.FieldTagWriter;
import com.plugin.OptimizedTypeAdapter;

import java.io.IOException;

public class OptimizedBannerBeanTypeAdapter extends TypeAdapter implements OptimizedTypeAdapter {
    private Gson gson;

    private FieldTagReader optimizedJsonReader;

    private FieldTagWriter optimizedJsonWriter;

    public OptimizedBannerBeanTypeAdapter(Gson gson, FieldTagReader optimizedJsonReader, FieldTagWriter optimizedJsonWriter) {
        this.gson = gson;
        this.optimizedJsonReader = optimizedJsonReader;
        this.optimizedJsonWriter = optimizedJsonWriter;
    }

    /**
     * A JSON null is consumed and yields null; otherwise a fresh bean starts from its field
     * defaults and is filled from the object.
     */
    @Override
    public Object read(JsonReader in) throws IOException {
        if (in.peek() == JsonToken.NULL) {
            in.skipValue();
            return null;
        }
        BannerBean object = new BannerBean();
        object.fromJson(this.gson, in, this.optimizedJsonReader);
        return object;
    }

    /**
     * Null writes a JSON null; any other value must be a BannerBean, or the cast throws
     * ClassCastException.
     */
    @Override
    public void write(JsonWriter out, Object object) throws IOException {
        if (object == null) {
            out.nullValue();
            return;
        }
        BannerBean objectBean = (BannerBean)object;
        objectBean.toJson(this.gson, out, this.optimizedJsonWriter);
    }
}
