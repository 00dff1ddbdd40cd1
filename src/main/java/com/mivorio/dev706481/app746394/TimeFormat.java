package com.mivorio.dev706481.app746394;

/** 264237's name for TimeFormatter. */
class TimeFormat extends TimeFormatter {}
