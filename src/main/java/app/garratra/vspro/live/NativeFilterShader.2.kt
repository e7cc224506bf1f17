package app.garratra.vspro.live

import android.opengl.GLES20

// The filter stack applied in a single fragment pass.
private const val NATIVE_VERTEX = """
attribute vec2 p; varying vec2 uv; uniform vec2 uvScale; uniform vec2 uvOffset;
void main(){uv=(p+1.0)*0.5*uvScale+uvOffset;gl_Position=vec4(p,0.0,1.0);}
"""

/**
 * flipY 0 samples as is; 1 mirrors vertically.
 */
private const val NATIVE_TITLE_FRAGMENT = """
precision mediump float; varying vec2 uv; uniform sampler2D picture; uniform float flipY;
void main(){gl_FragColor=texture2D(picture,vec2(uv.x,mix(uv.y,1.0-uv.y,flipY)));}
"""

/**
 * Each slot i mixes toward its effect by w[i], tuned by d[i], so a zero weight leaves that stage
 * unchanged; the blur is sampled only when slots 0, 1, 3 or 16 use it.
 */
private const val NATIVE_FILTER_FRAGMENT = """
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
"""

/**
 * A failed compile deletes the shader before throwing, so no handle is left behind.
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
 * The caller owns the returned program; a failed link deletes it first.
 */
internal fun link(fragment: String): Int {
    val vertex = compile(GLES20.GL_VERTEX_SHADER, NATIVE_VERTEX)
    // If the fragment fails, the already compiled vertex shader is freed before rethrowing.
    val pixel = try { compile(GLES20.GL_FRAGMENT_SHADER, fragment) } catch (t: Throwable) {
        GLES20.glDeleteShader(vertex)
        throw t
    }
    val program = GLES20.glCreateProgram()
    GLES20.glAttachShader(program, vertex)
    GLES20.glAttachShader(program, pixel)
    GLES20.glLinkProgram(program)
    // Attached shaders are only flagged here; GL frees them with the program.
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
