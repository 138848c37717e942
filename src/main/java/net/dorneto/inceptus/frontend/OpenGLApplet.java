package net.dorneto.inceptus.frontend;

/**
 * Stand-in for the OpenGL renderer, which is not in the source tree: it draws through the Java2D
 * path of Java2DApplet. Shader effects (F6, useShader) therefore have no visible effect.
 */
public class OpenGLApplet extends Java2DApplet {
	private static final long serialVersionUID = 1L;

	@Override
	protected void initGraphics() {
		System.out.println("No OpenGL renderer, drawing through Java2D");
		super.initGraphics();
	}
}
