/*
 * Changes only how Robolectric builds each test's sandbox class-loader configuration, and
 * EoleActivityTest runs under it through @RunWith.
 */
package com.drasavex.EoleFree;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/**
 * Loads javax.microedition.khronos in the sandbox too, so that EGLContext.getEGL() reaches the
 * instrumented EGLImpl (and ShadowEGLImpl) rather than the device's JNI one.
 */
public class EoleTestRunner extends RobolectricTestRunner
{
	public EoleTestRunner(Class<?> testClass) throws InitializationError
	{
		super(testClass);
	}

	@Override
	protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method)
	{
		// Copies the default configuration into a builder and then rebuilds it field by field as
		// an anonymous subclass, since shouldAcquire can only be overridden in a subclass.
		InstrumentationConfiguration.Builder b = new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method));
		return new InstrumentationConfiguration(b.classNameTranslations, b.interceptedMethods, b.instrumentedPackages,
				b.instrumentedClasses, b.classesToNotAcquire, b.packagesToNotAcquire, b.classesToNotInstrument,
				b.packagesToNotInstrument, b.classesToNotInstrumentRegex)
		{
			@Override
			public boolean shouldAcquire(String name)
			{
				// Khronos names are always acquired; every other name goes to the default rule.
				return name.startsWith("javax.microedition.khronos.") || super.shouldAcquire(name);
			}
		};
	}
}
