/*
 * Builds the single-pass filter program and draws it as a full-screen quad limited by glViewport
 * to a rect of the current framebuffer. Before each draw, draw uploads the picture texture,
 * optional LUT, weight and detail arrays, and time; NativeFilterPipeline supplies these per target
 * or for the program output. compile and link are shared with NativeTitleShader. Both shaders pair
 * their program with a NativeQuad, whose attribute p the common vertex shader maps to uv through
 * uvScale and uvOffset. Constructing either shader needs a current GL context and throws when
 * compiling or linking fails.
 */
package app.garratra.vspro.live

import android.opengl.GLES20
import java.nio.ByteBuffer
import java.nio.ByteOrder

class NativeFilterShader {
    /**
     * Each effect i is blended in by w[i] and tuned by d[i]. With w[i] at 0 the colour is
     * unchanged, and the guarded blur, channel-offset, LUT, toon and sparkle blocks are skipped.
     * grade() interpolates trilinearly between the eight nearest LUT cells, reading the 3D table
     * from the 2D strip of blue slices that the pipeline uploads. Alpha is passed through from the
     * input texel.
     */
    private val program = link("""
precision highp float;
varying vec2 uv;
uniform sampler2D picture; uniform sampler2D lut;
uniform vec2 pixel; uniform float w[20]; uniform float d[20]; uniform float time;
uniform float lutSize; uniform vec3 domainMin; uniform vec3 domainMax; uniform vec3 team;
uniform vec4 faces[4]; uniform vec4 eyes[4];
float lum(vec3 c){return dot(c,vec3(.2126,.7152,.0722));}
float hash(vec2 p){return fract(sin(dot(p,vec2(127.1,311.7)))*43758.5453);}
float star(vec2 p,float radius){float a=atan(p.y,p.x)+1.5707963;float edge=radius*(.70+.30*cos(5.0*a));return 1.0-smoothstep(edge-.006,edge+.006,length(p));}
vec3 at(vec3 p){return texture2D(lut,vec2((p.r+p.b*lutSize+.5)/(lutSize*lutSize),(p.g+.5)/lutSize)).rgb;}
vec3 grade(vec3 c){
 vec3 v=clamp((c-domainMin)/(domainMax-domainMin),0.0,1.0)*(lutSize-1.0);vec3 a=floor(v),b=min(a+1.0,lutSize-1.0),f=fract(v);
 return mix(mix(mix(at(a),at(vec3(b.r,a.g,a.b)),f.r),mix(at(vec3(a.r,b.g,a.b)),at(vec3(b.r,b.g,a.b)),f.r),f.g),mix(mix(at(vec3(a.r,a.g,b.b)),at(vec3(b.r,a.g,b.b)),f.r),mix(at(vec3(a.r,b.g,b.b)),at(b),f.r),f.g),f.b);
}
void main(){
 vec4 raw=texture2D(picture,uv); vec3 c=raw.rgb; vec2 q=vec2(uv.x,1.0-uv.y); vec3 blur=c;
 if(w[0]+w[1]+w[3]+w[16]>0.0){vec2 stepSize=pixel*(1.0+max(d[0]*w[0],d[1]*w[1])*3.0);blur=(c*4.0+texture2D(picture,uv+vec2(stepSize.x,0)).rgb+texture2D(picture,uv-vec2(stepSize.x,0)).rgb+texture2D(picture,uv+vec2(0,stepSize.y)).rgb+texture2D(picture,uv-vec2(0,stepSize.y)).rgb)/8.0;}
 float skin=step(c.b,c.r)*smoothstep(.02,.15,c.r-c.g)*(1.0-smoothstep(.2,.65,abs(c.r-c.g)));
 c=mix(c,blur,w[0]*skin*.85);c+=max(blur-.55,0.0)*w[1]*.8;c+=(c-blur)*w[3]*(1.0+d[3]);
 float y=lum(c); c=mix(c,c+mix(vec3(-.06,.05,.08),vec3(.12,.03,-.05),smoothstep(.2,.8,y))*(.5+d[4]),w[4]);
 c=mix(c,c*vec3(1.06+d[5]*.12,1.03,.93-d[5]*.12)+vec3(.03,.012,0),w[5]);
 c=mix(c,c*.85+vec3(.10,.07,.035)+(hash(uv/pixel+floor(time*25.0))-.5)*d[6]*.12,w[6]);
 if(w[7]>0.0){vec3 v=c;v.r=texture2D(picture,uv+vec2(pixel.x*(2.0+d[7]*6.0),0)).r;v.b=texture2D(picture,uv-vec2(pixel.x*2.0,0)).b;v*=.93+.07*sin(q.y/pixel.y*3.14159);c=mix(c,v,w[7]);}
 c=mix(c,vec3(clamp((lum(c)-.5)*(1.1+d[8]*.9)+.5,0.0,1.0)),w[8]);
 c=mix(c,(mix(vec3(lum(c)),c,1.1+d[9]*.7)-.5)*1.12+.5,w[9]);
 c=mix(c,c*vec3(.85-d[10]*.3,.9-d[10]*.28,.95-d[10]*.24),w[10]); c=mix(c,mix(vec3(lum(c)),c,.9-d[11])*.8+.18,w[11]);
 if(w[12]>0.0 && lutSize>1.0)c=mix(c,grade(clamp(c,0.0,1.0)),w[12]*(.5+d[12]*.5));
 if(w[16]>0.0){float edge=length(c-blur);float bands=3.0+floor(d[16]*9.0);vec3 toon=floor(clamp(c,0.0,1.0)*bands)/bands;c=mix(c,toon*(1.0-smoothstep(.07,.18,edge)),w[16]);}
 if(w[18]>0.0){for(int i=0;i<12;i++){float n=float(i);vec2 pt=vec2(hash(vec2(n,3.0)),fract(hash(vec2(n,7.0))+time*(.015+hash(vec2(n,5.0))*.025)));vec2 delta=q-pt;delta.x*=pixel.y/pixel.x;float bokeh=(1.0-smoothstep(.008,.015+d[18]*.04,length(delta)))*.2;c+=vec3(1.0,.91,.70)*bokeh*w[18];}}
 gl_FragColor=vec4(clamp(c,0.0,1.0),raw.a);
}
""")
    private val quad = NativeQuad()
    /**
     * Four vec4 zeros, uploaded to both faces and eyes.
     */
    private val zeroFaces = FloatArray(16)
    /**
     * Looked up by name on every call; a name the linker dropped returns -1, which the glUniform
     * calls ignore.
     */
    private fun uniform(name: String) = GLES20.glGetUniformLocation(program, name)

    fun draw(
        texture: Int, lutTexture: Int, lut: NativeLut?, stack: NativeFilterStack, sourceWidth: Int, sourceHeight: Int,
        rect: NativeSceneRect, outputWidth: Int, outputHeight: Int, crop: FloatArray, nowNs: Long
    ) {
        GLES20.glUseProgram(program)
        quad.bind(program)
        // The rect is given in fractions of the output size. An x of 0.5 and width of 0.5 on a
        // 1920-wide output give x 960 and width 960. The floor of 1 keeps a tiny rect from
        // producing an empty viewport.
        GLES20.glViewport(
            (rect.x * outputWidth).toInt(), (rect.y * outputHeight).toInt(),
            (rect.width * outputWidth).toInt().coerceAtLeast(1),
            (rect.height * outputHeight).toInt().coerceAtLeast(1)
        )
        GLES20.glUniform2f(uniform("uvScale"), crop[0], crop[1])
        GLES20.glUniform2f(uniform("uvOffset"), crop[2], crop[3])
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0)
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture)
        GLES20.glUniform1i(uniform("picture"), 0)
        // The LUT goes on unit 1 even when lutTexture is 0; lutSize then stays 1 and the shader
        // skips grading.
        GLES20.glActiveTexture(GLES20.GL_TEXTURE1)
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, lutTexture)
        GLES20.glUniform1i(uniform("lut"), 1)
        // Unit 1 is still active, so these set linear filtering on the LUT texture, not on the
        // picture.
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR)
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR)
        // One texel of the source size in UV units, used for the blur, channel-offset and noise
        // steps.
        GLES20.glUniform2f(uniform("pixel"), 1f / sourceWidth, 1f / sourceHeight)
        // Uploads NATIVE_FILTER_COUNT floats from each array, so weights and details must have at
        // least that many entries.
        GLES20.glUniform1fv(uniform("w[0]"), NATIVE_FILTER_COUNT, stack.weights, 0)
        GLES20.glUniform1fv(uniform("d[0]"), NATIVE_FILTER_COUNT, stack.details, 0)
        // Seconds derived from nanoTime drive the moving noise and sparkle positions.
        GLES20.glUniform1f(uniform("time"), nowNs / 1_000_000_000f)
        GLES20.glUniform1f(uniform("lutSize"), (lut?.size ?: 1).toFloat())
        GLES20.glUniform3fv(uniform("domainMin"), 1, lut?.min ?: floatArrayOf(0f, 0f, 0f), 0)
        GLES20.glUniform3fv(uniform("domainMax"), 1, lut?.max ?: floatArrayOf(1f, 1f, 1f), 0)
        GLES20.glUniform3fv(uniform("team"), 1, stack.team, 0)
        GLES20.glUniform4fv(uniform("faces[0]"), 4, zeroFaces, 0)
        GLES20.glUniform4fv(uniform("eyes[0]"), 4, zeroFaces, 0)
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4)
        // Makes unit 0 active again, so binds made without selecting a unit, such as lutTexture's
        // upload, don't replace the LUT on unit 1.
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0)
    }

    fun release() { quad.release(); GLES20.glDeleteProgram(program) }
}

// The filter stack applied in a single fragment pass.
private const val NATIVE_VERTEX = """
attribute vec2 p; varying vec2 uv; uniform vec2 uvScale; uniform vec2 uvOffset;
void main(){uv=(p+1.0)*0.5*uvScale+uvOffset;gl_Position=vec4(p,0.0,1.0);}
"""

/**
 * A plain copy shader: flipY set to 0 or 1 selects uv.y or 1 - uv.y through mix.
 */
private const val NATIVE_TITLE_FRAGMENT = """
precision mediump float; varying vec2 uv; uniform sampler2D picture; uniform float flipY;
void main(){gl_FragColor=texture2D(picture,vec2(uv.x,mix(uv.y,1.0-uv.y,flipY)));}
"""

/**
 * Returns a compiled shader id or throws IllegalStateException; a failed compile deletes the
 * shader object before throwing.
 */
private fun compile(type: Int, source: String): Int {
    val shader = GLES20.glCreateShader(type)
    check(shader != 0) { "Native shader unavailable" }
    GLES20.glShaderSource(shader, source)
    GLES20.glCompileShader(shader)
    val ok = IntArray(1)
    GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, ok, 0)
    if (ok[0] == 0) {
        GLES20.glDeleteShader(shader)
        error("Native shader compilation failed")
    }
    return shader
}

/**
 * Links the shared vertex shader with the given fragment source. The shader objects are deleted
 * right after linking; GL only flags attached shaders for deletion, so they live until the program
 * is deleted. Throws IllegalStateException on a compile or link failure after freeing what it
 * created.
 */
internal fun link(fragment: String): Int {
    val vertex = compile(GLES20.GL_VERTEX_SHADER, NATIVE_VERTEX)
    // If the fragment shader fails, the vertex shader already compiled is freed before rethrowing.
    val pixel = try { compile(GLES20.GL_FRAGMENT_SHADER, fragment) } catch (t: Throwable) {
        GLES20.glDeleteShader(vertex)
        throw t
    }
    val program = GLES20.glCreateProgram()
    GLES20.glAttachShader(program, vertex)
    GLES20.glAttachShader(program, pixel)
    GLES20.glLinkProgram(program)
    GLES20.glDeleteShader(vertex)
    GLES20.glDeleteShader(pixel)
    val ok = IntArray(1)
    GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, ok, 0)
    if (ok[0] == 0) {
        GLES20.glDeleteProgram(program)
        error("Native shader link failed")
    }
    return program
}

/** The full-output triangle strip (4 vertices) bound to attribute `p` of the native shaders. */
internal class NativeQuad {
    /**
     * Eight floats of 4 bytes each, in strip order (-1,-1), (1,-1), (-1,1), (1,1), which form two
     * triangles covering clip space.
     */
    private val vertices = ByteBuffer.allocateDirect(8 * 4).order(ByteOrder.nativeOrder()).asFloatBuffer()
        .put(floatArrayOf(-1f, -1f, 1f, -1f, -1f, 1f, 1f, 1f)).also { it.rewind() }

    fun bind(program: Int) {
        val p = GLES20.glGetAttribLocation(program, "p")
        // Unbinds any array buffer, so the pointer below is read from client memory rather than as
        // an offset into a buffer object.
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0)
        GLES20.glEnableVertexAttribArray(p)
        GLES20.glVertexAttribPointer(p, 2, GLES20.GL_FLOAT, false, 0, vertices)
    }

    /** The vertices live in client memory, so there is no GL object to free. */
    fun release() = Unit
}

/** Draws an RGBA texture into a rect of the output; flipY mirrors it vertically. */
internal class NativeTitleShader {
    private val program = link(NATIVE_TITLE_FRAGMENT)
    private val quad = NativeQuad()

    /**
     * Always samples the whole texture (uvScale 1, offset 0) into rect; blending and the
     * framebuffer are left as the caller set them.
     */
    fun draw(texture: Int, rect: NativeSceneRect, outputWidth: Int, outputHeight: Int, flipY: Boolean) {
        GLES20.glUseProgram(program)
        quad.bind(program)
        GLES20.glViewport(
            (rect.x * outputWidth).toInt(), (rect.y * outputHeight).toInt(),
            (rect.width * outputWidth).toInt().coerceAtLeast(1),
            (rect.height * outputHeight).toInt().coerceAtLeast(1)
        )
        GLES20.glUniform2f(GLES20.glGetUniformLocation(program, "uvScale"), 1f, 1f)
        GLES20.glUniform2f(GLES20.glGetUniformLocation(program, "uvOffset"), 0f, 0f)
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0)
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture)
        GLES20.glUniform1i(GLES20.glGetUniformLocation(program, "picture"), 0)
        GLES20.glUniform1f(GLES20.glGetUniformLocation(program, "flipY"), if (flipY) 1f else 0f)
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4)
    }

    fun release() { quad.release(); GLES20.glDeleteProgram(program) }
}
